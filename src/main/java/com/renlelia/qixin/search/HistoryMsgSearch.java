package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Text messages whose body contains the keywords, newest first (type 6). The result names the
 * chat (session name, else the person's nickname, else the jid) and carries the message's packet
 * id, so the chat opens at that message.
 */
public class HistoryMsgSearch implements ISearchStrategy {
    /** the chat's display name for a participant column of the queried table */
    static String chatName(String table, String column) {
        return "coalesce((select sessions.participant_name from sessions where sessions.participant=" + table + "."
                + column + "), (select vcards.nickname from vcards where vcards.jid=" + table + "." + column + "), "
                + table + "." + column + ") as chat_name";
    }

    private final ContentResolver mResolver;

    public HistoryMsgSearch(ContentResolver resolver, Context context) {
        mResolver = resolver;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        return find(mResolver, UserDataMeta.MessagesTable.CONTENT_URI, "messages", "participant", "packetid", "body",
                keywords);
    }

    /**
     * Rows of table whose textColumn contains the keywords, newest first, as type-6 results: the
     * text, the chat of peerColumn, the message id of idColumn and the timestamp.
     */
    static List<SearchUpshot> find(ContentResolver resolver, Uri contentUri, String table, String peerColumn,
            String idColumn, String textColumn, String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        Uri uri = contentUri.buildUpon()
                .appendQueryParameter("limit", "0," + JeApplication.SEARCH_RESULT_LIMIT_COUNT).build();
        Cursor cursor = resolver.query(uri,
                new String[] { peerColumn, idColumn, textColumn, "timestamp", chatName(table, peerColumn) },
                textColumn + " like ?", new String[] { "%" + keywords + "%" }, "timestamp desc");
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String body = cursor.getString(2);
            FieldMatch match = FieldMatch.best(keywords, body);
            if (match == null) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(6, body, match.matchValue, cursor.getString(4),
                    cursor.getString(0));
            upshot.setSign(match.matchString);
            upshot.setMessageId(cursor.getString(1));
            upshot.setTimeStamp(cursor.getString(3));
            upshots.add(upshot);
        }
        cursor.close();
        return upshots;
    }
}
