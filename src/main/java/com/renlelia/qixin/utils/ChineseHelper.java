/*
 * Builds search keys from names one code point at a time. Blanks are skipped, Han characters go
 * through one shared ICU transliterator to lower-case ASCII pinyin, and everything else is
 * lower-cased as is. The full and short forms differ only in keeping the whole syllable or just
 * its first letter.
 */
package com.renlelia.qixin.utils;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese names for search keys, through ICU's Han-Latin transliteration (part of
 * Android since API 24): "张三" gives "zhangsan", its short form "zs". Other characters are kept,
 * lower-cased; blanks are dropped.
 */
public class ChineseHelper {

    private static Transliterator sTransliterator;

    /**
     * Created once on first use; synchronized so two threads cannot both create it.
     */
    private static synchronized Transliterator transliterator() {
        if (sTransliterator == null) {
            sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        return sTransliterator;
    }

    public static String hanziToPinyin(String text) {
        return convert(text, false);
    }

    public static String hanziToShortPinyin(String text) {
        return convert(text, true);
    }

    private static String convert(String text, boolean initialsOnly) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // codePointAt with charCount keeps surrogate pairs together, so a character beyond the
            // BMP advances two chars.
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                continue;
            }
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                String pinyin = transliterator().transliterate(new String(Character.toChars(cp))).trim();
                // A character with no pinyin is dropped, which also keeps substring(0, 1) from
                // failing on an empty string.
                if (pinyin.isEmpty()) {
                    continue;
                }
                sb.append(initialsOnly ? pinyin.substring(0, 1) : pinyin);
            } else {
                sb.append(new String(Character.toChars(cp)).toLowerCase());
            }
        }
        return sb.toString();
    }
}
