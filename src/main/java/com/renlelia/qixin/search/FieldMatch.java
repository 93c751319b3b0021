package com.renlelia.qixin.search;

import android.text.TextUtils;

/**
 * The closest of several fields of one row to the keywords (each field split at ";").
 */
final class FieldMatch {
    /** index of the closest field */
    final int field;
    final float matchValue;
    final String matchString;

    private FieldMatch(int field, float matchValue, String matchString) {
        this.field = field;
        this.matchValue = matchValue;
        this.matchString = matchString;
    }

    /**
     * Null when no field contains the keywords; null or empty fields are skipped.
     */
    static FieldMatch best(String keywords, String... fields) {
        FieldMatch best = null;
        for (int i = 0; i < fields.length; i++) {
            if (TextUtils.isEmpty(fields[i])) {
                continue;
            }
            SearchMatcher match = SearchMatcher.calcMatch(fields[i], keywords, true, ";");
            if (match.matchValue != Float.MAX_VALUE && (best == null || match.matchValue < best.matchValue)) {
                best = new FieldMatch(i, match.matchValue, match.matchString);
            }
            match.recycle();
        }
        return best;
    }
}
