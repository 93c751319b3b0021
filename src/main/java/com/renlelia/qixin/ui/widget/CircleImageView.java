package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Round avatar. It shows its picture cut to a circle with an optional border, or, as a character
 * view, a coloured disc with the last two characters of a name (the colour follows the jid, so a
 * person keeps the same colour everywhere).
 */
public class CircleImageView extends AppCompatImageView {

    private static final int[] CHARACTER_COLORS = {
            0xff4fc3f7, 0xff81c784, 0xffffb74d, 0xffe57373, 0xffba68c8, 0xff4db6ac, 0xff7986cb, 0xffa1887f
    };

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;
    private boolean mCharacterview;
    private String mTitleText = "";

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mDiscPaint.setColor(CHARACTER_COLORS[0]);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Character view (disc and name) instead of the picture. */
    public void setCharacterview(boolean characterview) {
        mCharacterview = characterview;
        invalidate();
    }

    /** The name whose last two characters the character view shows. */
    public void setTitleText(String text) {
        String label = TextUtils.isEmpty(text) ? "" : text.replaceAll(" ", "");
        if (label.length() > 2) {
            label = label.substring(label.length() - 2);
        }
        mTitleText = label;
        invalidate();
    }

    /** Disc colour of the character view, chosen from the jid. */
    public void setBackgroundColor(String jid) {
        int index = jid == null ? 0 : (jid.hashCode() & 0x7fffffff) % CHARACTER_COLORS.length;
        mDiscPaint.setColor(CHARACTER_COLORS[index]);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /** Border width in pixels; 0 for none. */
    public void setBorderWidth(int width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (mCharacterview) {
            canvas.drawCircle(cx, cy, radius, mDiscPaint);
            mTextPaint.setTextSize(radius * (mTitleText.length() > 1 ? 0.7f : 0.9f));
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            canvas.drawText(mTitleText, cx, cy - (fm.ascent + fm.descent) / 2f, mTextPaint);
        } else {
            int save = canvas.save();
            mClipPath.reset();
            mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
