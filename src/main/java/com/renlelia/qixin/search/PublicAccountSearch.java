/*
 * Searches public accounts through the content resolver with a contains-LIKE on name, full pinyin
 * and initials. FieldMatch rescores each row. The name serves as both name and upshotString, the
 * matched text becomes the sign, and the small icon URL becomes the avatar.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Public accounts by name, full pinyin and initials (type 7).
 */
public class PublicAccountSearch implements ISearchStrategy {
    private final ContentResolver mResolver;

    public PublicAccountSearch(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        // One contains-pattern fills all three placeholders.
        String pattern = "%" + keywords + "%";
        Cursor cursor = mResolver.query(UserDataMeta.PublicAccountTable.CONTENT_URI,
                new String[] { "jid", "name", "pinyin", "short_pinyin", "icon_small_url" },
                "name like ? or pinyin like ? or short_pinyin like ?", new String[] { pattern, pattern, pattern },
                null);
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            // FieldMatch.best keeps the lowest match value, and on a tie the earlier field (name
            // before pinyin before initials) wins.
            FieldMatch match = FieldMatch.best(keywords, name, cursor.getString(2), cursor.getString(3));
            // Accounts without a name are dropped, since the name is what the result shows.
            if (match == null || name == null) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(7, name, match.matchValue, name, cursor.getString(0));
            upshot.setSign(match.matchString);
            // The small icon from column 4 is used as the avatar URL.
            upshot.setAvatarUrl(cursor.getString(4));
            upshots.add(upshot);
        }
        cursor.close();
        return upshots;
    }
}
