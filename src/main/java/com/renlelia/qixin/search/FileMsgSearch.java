package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta;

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
        return HistoryMsgSearch.find(mResolver, UserDataMeta.OfflineFilesTable.CONTENT_URI, "offlineFiles", "peer", "oid",
                "filename", keywords);
    }
}
