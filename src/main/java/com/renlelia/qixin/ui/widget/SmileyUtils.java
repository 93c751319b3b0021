/*
 * Static helpers for chat smileys and text input: getFileId collects numbered resource ids by
 * reflection over a generated class, initSmileyMap pairs the string and drawable id lists by
 * position into a text-to-drawable map, and parseSmileySpans uses that map and a regex built from
 * its keys to swap smiley text for inline images. All state is static and filled lazily on first
 * use, so the first parse call pays for the reflection and the pattern build. deleteChar and
 * convertDipToPx are standalone helpers.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyUtils {

    private static final String TAG = SmileyUtils.class.getSimpleName();

    /**
     * Smiley text to drawable resource id, built once by initSmileyMap; parseSmileySpans treats
     * null as "not yet built".
     */
    private static HashMap<String, Integer> mSmileyMap;

    /**
     * Smiley texts in reverse of id order; being non-null is what stops initSmileyMap from
     * rebuilding.
     */
    private static List<String> smileyString;

    /**
     * Alternation of every key in mSmileyMap, compiled on the first parse after the map exists.
     */
    private static Pattern mPattern;

    /**
     * Cached ids for the string class and for any other class; getFileId returns these lists
     * themselves, not copies.
     */
    private static List<Integer> strs = new ArrayList<Integer>();

    private static List<Integer> drawables = new ArrayList<Integer>();

    /**
     * Only the exact string-class name uses the strs cache, and every other class name shares
     * drawables, so two different non-string classes would read each other's cached result.
     */
    public static List<Integer> getFileId(String cls, String preStr) {
        List<Integer> list = new ArrayList<Integer>();
        if (cls.equals("com.renlelia.qixin.R$string")) {
            if (strs != null && strs.size() > 0) {
                list = strs;
                return list;
            }
        } else {
            if (drawables != null && drawables.size() > 0) {
                list = drawables;
                return list;
            }
        }
        List<HashMap<String, Object>> nameList = new ArrayList<HashMap<String, Object>>();
        try {
            Class<?> classDrawable = Class.forName(cls);
            Field[] drawableFields = classDrawable.getFields();

            for (Field field : drawableFields) {
                //获得属性
                String fullName = field.getName();
                // Names must be the prefix plus exactly one or two digits, so the prefix's
                // "delete" entry is not counted here but is fetched by name below.
                Pattern p = Pattern.compile(preStr + "[0-9]{1,2}");
                Matcher m = p.matcher(fullName);

                if (m.matches()) {
                    int Index = fullName.indexOf(preStr);
                    if (Index != -1) {
                        //属性名
                        String name = fullName.substring(0, fullName.lastIndexOf('_') + 1);

                        boolean flat = false;
                        int count = 1;
                        for (int i = 0; i < nameList.size(); i++) {
                            HashMap<String, Object> hm = new HashMap<String, Object>();
                            hm = nameList.get(i);
                            String s = (String) hm.get("name");
                            if (name.equals(s)) {
                                count = ((Integer) (hm.get("count"))).intValue() + 1;
                                hm.put("count", count);
                                flat = true;
                                break;
                            }
                        }
                        if (flat == false) {
                            HashMap<String, Object> hm = new HashMap<String, Object>();
                            hm.put("name", name);
                            hm.put("count", count);
                            nameList.add(hm);
                        }
                    }
                }
            }

            for (int i = 0; i < nameList.size(); i++) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm = nameList.get(i);

                int count = (Integer) hm.get("count");
                String name = (String) hm.get("name");
                // Pages hold 14 items plus a delete entry. For count 20: delCount is 19/14+1 = 2
                // and the loop runs 21 times, placing delete at j = 14 and items 0 to 19
                // elsewhere, and the final delete makes 22 entries.
                int delCount = (count - 1) / 14 + 1;
                int index = 0;
                for (int j = 0; j < count + delCount - 1; j++) {
                    // Every 15th slot is the group's "delete" field, and index only advances on
                    // item slots, so item numbering stays contiguous across pages.
                    if ((j + 1) % 15 == 0) {
                        list.add((Integer) (classDrawable.getField(name + "delete").get(classDrawable)));
                    } else {
                        list.add((Integer) (classDrawable.getField(name + index).get(classDrawable)));
                        index = index + 1;
                    }
                }
                // Closes the last page, even a partial one, so each group ends with a delete
                // entry.
                list.add((Integer) (classDrawable.getField(name + "delete").get(classDrawable)));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Whatever was collected, even after a caught reflection error, is appended to the cache
        // and returned.
        if (cls.equals("com.renlelia.qixin.R$string")) {
            strs.addAll(list);
        } else {
            drawables.addAll(list);
        }
        return list;
    }

    /**
     * Sends a full down and up press of the delete key through the view's own key handling, so the
     * view removes text just as a real key press would.
     */
    public static void deleteChar(EditText editText) {

        int keyCode = KeyEvent.KEYCODE_DEL;
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        editText.onKeyDown(keyCode, keyEventDown);
        editText.onKeyUp(keyCode, keyEventUp);

    }

    /**
     * For keys "/a" and "/b" this yields "(\Q/a\E|\Q/b\E)". HashMap key order is unspecified, so
     * if one key is a prefix of another, whichever comes first in the set wins the match. An empty
     * map leaves "()", which matches the empty string.
     */
    private static Pattern buildPattern(HashMap<String, Integer> smileyToRes) {
        StringBuilder patternString = new StringBuilder();
        Set<String> mSmileyTexts = smileyToRes.keySet();
        patternString.append('(');
        for (String s : mSmileyTexts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    public static int convertDipToPx(Context context, int dip) {

        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero: density 1.5 and dip 15 give 22.5 + 0.5 = 23, and dip -15
        // gives -23.
        return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }

    public static CharSequence parseSmileySpans(Context context, CharSequence text, int size) {
        // Text without a "/" is returned as is, without building the map or pattern.
        if (!TextUtils.isEmpty(text) && text.toString().contains("/")) {
            if (mSmileyMap == null) {
                initSmileyMap(context);
            }
            if (mPattern == null) {
                mPattern = buildPattern(mSmileyMap);
            }

            try {
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                Matcher matcher = mPattern.matcher(text);
                while (matcher.find()) {
                    // Each match is a key of mSmileyMap, because the pattern is built from exactly
                    // those keys.
                    int resId = mSmileyMap.get(matcher.group());
                    Drawable drawable = context.getResources().getDrawable(resId);
                    int reqSize = convertDipToPx(context, size);
                    // Drawables are square, size dip on each side, so smileys keep a fixed size
                    // whatever the text size.
                    drawable.setBounds(0, 0, reqSize, reqSize);

                    builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
                            matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                return builder;
            } catch (Exception e) {
                return text;
            }
        }
        return text;
    }

    /**
     * Both id lists must line up by position, with at least as many drawable ids as string ids,
     * because string i is mapped to drawable i.
     */
    public static List<String> initSmileyMap(Context context) {

        if (SmileyUtils.smileyString == null) {
            mSmileyMap = new HashMap<String, Integer>();
            SmileyUtils.smileyString = new ArrayList<String>();
            List<Integer> mStrArrayList, mDrawableArrayList;
            List<String> mStrList;
            List<Integer> mImgList;
            mStrList = new ArrayList<String>();
            mImgList = new ArrayList<Integer>();
            mStrArrayList = SmileyUtils.getFileId("com.renlelia.qixin.R$string", "smiley_str_");
            mDrawableArrayList = SmileyUtils.getFileId("com.renlelia.qixin.R$drawable", "smiley_");

            for (int i = 0; i < mStrArrayList.size(); i++) {
                String tmp = context.getResources().getString(mStrArrayList.get(i));
                mSmileyMap.put(tmp, mDrawableArrayList.get(i));
                smileyString.add(tmp);
            }

            // Reversal only affects the returned list order; the map is built before it and is
            // unaffected.
            Collections.reverse(smileyString);
        }
        return SmileyUtils.smileyString;
    }

}
