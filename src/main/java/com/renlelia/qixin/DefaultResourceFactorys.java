package com.renlelia.qixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 默认头像和图标：圆形色块上写名字的最后一两个字；颜色由 jid（没有时由名字）决定，同一个人总是同一种颜色。
 * 团队、会议、公众号、通话方向等用固定颜色和一个字的图标。
 */
public class DefaultResourceFactorys {
    private static final String TAG = "DefaultResourceFactorys";

    /** Pixel size of the generated bitmaps. */
    private static final int AVATAR_SIZE = 120;
    private static final int ICON_SIZE = 48;

    private static final int[] AVATAR_COLORS = {
            0xFF4A90E2, 0xFF50B7A4, 0xFFF5A623, 0xFF9B59B6, 0xFFE5675E, 0xFF3FB96B, 0xFF5C6BC0, 0xFFEF8C3B
    };
    private static final int COLOR_TENEMENT = 0xFF2C8BD8;
    private static final int COLOR_EMPTY = 0xFFB0B7C0;

    private static final int MAX_CACHED = 200;

    /** Bitmaps already drawn, by key (colour + text + size). */
    private static final Map<String, Bitmap> sCache = new HashMap<String, Bitmap>();

    private DefaultResourceFactorys() {
    }

    /** Default avatar of a person. */
    public static Drawable getDefaultAvaterDrawable(Context context, String jid, String name) {
        return new BitmapDrawable(context.getResources(), getDefaultAvaterBitmap(context, jid, name));
    }

    /** Default avatar of a name (phone contacts, rows without a jid). */
    public static Drawable getDefaultAvaterDrawable(Context context, String name) {
        return getDefaultAvaterDrawable(context, null, name);
    }

    /**
     * Default avatar of a team (isTenement) or of a person.
     *
     * @param isTenement true for a team (organisation) row
     * @param tid        the team id (or the person's jid)
     * @param name       the team's (or person's) name
     */
    public static Drawable getDefaultAvaterDrawable(Context context, boolean isTenement, String tid, String name) {
        if (!isTenement) {
            return getDefaultAvaterDrawable(context, tid, name);
        }
        String text = TextUtils.isEmpty(name) ? "团" : lastChars(name, 1);
        return new BitmapDrawable(context.getResources(), circle(COLOR_TENEMENT, text, AVATAR_SIZE));
    }

    public static Bitmap getDefaultAvaterBitmap(Context context, String jid, String name) {
        String key = !TextUtils.isEmpty(jid) ? jid : name;
        int color = TextUtils.isEmpty(key) ? COLOR_EMPTY
                : AVATAR_COLORS[(key.hashCode() & 0x7fffffff) % AVATAR_COLORS.length];
        String text;
        if (!TextUtils.isEmpty(name)) {
            text = lastChars(name, 2);
        } else if (!TextUtils.isEmpty(jid)) {
            text = lastChars(jid.split("@")[0], 2);
        } else {
            text = "";
        }
        return circle(color, text, AVATAR_SIZE);
    }

    /** The last n characters of a name; Latin names give their first letter in upper case. */
    static String lastChars(String name, int n) {
        String s = name.trim();
        if (s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (first < 0x80) {
            return String.valueOf(Character.toUpperCase(first));
        }
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /** A filled circle of the colour with the text centred in white. */
    static synchronized Bitmap circle(int color, String text, int size) {
        String key = color + "|" + text + "|" + size;
        Bitmap cached = sCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(text.length() > 1 ? size * 0.32f : size * 0.42f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, size / 2f, size / 2f - bounds.exactCenterY(), paint);
        }
        if (sCache.size() >= MAX_CACHED) {
            sCache.clear();
        }
        sCache.put(key, bmp);
        return bmp;
    }

    /**
     * Fixed images of kinds of rows.
     */
    public static class DefaultBitmapFactory {

        /** Public account. */
        public static Bitmap getDefaultPubAccBmp(Context context) {
            return circle(0xFF27AE60, "号", AVATAR_SIZE);
        }

        /** The "first qixin" public account of the gzb brand. */
        public static Bitmap getDefaultDYQX(Context context) {
            return circle(0xFFE74C3C, "企", AVATAR_SIZE);
        }

        /** A conference in the call and conference logs. */
        public static Drawable getDefaultConfDrawable(Context context) {
            return new BitmapDrawable(context.getResources(), circle(0xFF8E44AD, "会", AVATAR_SIZE));
        }

        public static Bitmap getCallIncoming(Context context) {
            return circle(0xFF3FB96B, "入", ICON_SIZE);
        }

        public static Bitmap getCallOutgoing(Context context) {
            return circle(0xFF4A90E2, "出", ICON_SIZE);
        }

        public static Bitmap getCallMissed(Context context) {
            return circle(0xFFE5675E, "未", ICON_SIZE);
        }
    }
}
