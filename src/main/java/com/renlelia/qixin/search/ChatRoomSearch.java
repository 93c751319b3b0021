/*
 * Searches chat rooms through the content resolver with a contains-LIKE on subject, full pinyin
 * and initials. FieldMatch then rescores each returned row to get the closest matched text and its
 * value. The subject serves as both the name and upshotString, and sign is replaced by whichever
 * field matched.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat rooms by subject, full pinyin and initials (type 4).
 */
public class ChatRoomSearch implements ISearchStrategy {
    private final ContentResolver mResolver;

    public ChatRoomSearch(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        // The same contains-pattern fills all three placeholders of the selection.
        String pattern = "%" + keywords + "%";
        Cursor cursor = mResolver.query(UserDataMeta.ChatRoomTable.CONTENT_URI,
                new String[] { "jid", "subject", "pinyin", "short_pinyin", "avatar_url" },
                "subject like ? or pinyin like ? or short_pinyin like ?", new String[] { pattern, pattern, pattern },
                null);
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String subject = cursor.getString(1);
            // LIKE is only a coarse filter; FieldMatch.best rechecks subject, pinyin and initials
            // with SearchMatcher and returns null when none of them matches by its rules.
            FieldMatch match = FieldMatch.best(keywords, subject, cursor.getString(2), cursor.getString(3));
            // A room without a subject is dropped even when its pinyin matched, since the subject
            // is what the result shows.
            if (match == null || subject == null) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(4, subject, match.matchValue, subject, cursor.getString(0));
            // The sign may be pinyin or initials that the subject itself does not contain.
            upshot.setSign(match.matchString);
            upshot.setAvatarUrl(cursor.getString(4));
            upshots.add(upshot);
        }
        cursor.close();
        return upshots;
    }
}
