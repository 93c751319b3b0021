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
 * Files exchanged in chats (table offlineFiles) whose name contains the keywords, newest first
 * (type 6, the message id is the file's oid).
 */
public class FileMsgSearch implements ISearchStrategy {
    private final ContentResolver mResolver;

    public FileMsgSearch(ContentResolver resolver, Context context) {
        mResolver = resolver;
    }

    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        Uri uri = UserDataMeta.OfflineFilesTable.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "0," + JeApplication.SEARCH_RESULT_LIMIT_COUNT).build();
        Cursor cursor = mResolver.query(uri,
                new String[] { "peer", "oid", "filename", "timestamp", HistoryMsgSearch.chatName("offlineFiles", "peer") },
                "filename like ?", new String[] { "%" + keywords + "%" }, "timestamp desc");
        if (cursor == null) {
            return upshots;
        }
        while (cursor.moveToNext()) {
            String fileName = cursor.getString(2);
            FieldMatch match = FieldMatch.best(keywords, fileName);
            if (match == null) {
                continue;
            }
            SearchUpshot upshot = new SearchUpshot(6, fileName, match.matchValue, cursor.getString(4),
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
