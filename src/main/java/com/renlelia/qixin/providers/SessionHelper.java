/*
 * Reads and writes rows of the sessions table through the content resolver, with every call
 * matching rows by the participant column. One shared instance, built lazily on the application
 * context, serves all callers. Pinning works by writing _priority: getTotalPriority reports the
 * highest value so a caller can pin above it, and cancelSessionPriority writes 0 back.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.SessionsTable;

/**
 * 会话列表（表 sessions）的读写。置顶用 _priority：越大越靠前，0 为未置顶。
 */
public class SessionHelper {
    private static final String TAG = SessionHelper.class.getSimpleName();

    /**
     * Lazily built shared instance; volatile so the double-checked read in getHelperInstance sees
     * a fully built object.
     */
    private static volatile SessionHelper mSessionHelper;
    private Context mContext;

    public SessionHelper(Context context) {
        mContext = context;
    }

    public static SessionHelper getHelperInstance(Context context) {
        if (mSessionHelper == null) {
            synchronized (SessionHelper.class) {
                if (mSessionHelper == null) {
                    // Only the first caller's context is used, and its application context is kept
                    // so no activity is held; contexts passed on later calls are ignored.
                    mSessionHelper = new SessionHelper(context.getApplicationContext());
                }
            }
        }
        return mSessionHelper;
    }

    public void delSession(String participant) {
        mContext.getContentResolver().delete(SessionsTable.CONTENT_URI, "participant=?", new String[] { participant });
    }

    public boolean isSessionExist(String jid) {
        Cursor cursor = mContext.getContentResolver().query(SessionsTable.CONTENT_URI, new String[] { "_id" },
                "participant=?", new String[] { jid }, null);
        if (cursor == null) {
            return false;
        }
        // Any number of matching rows counts as existing, duplicates included.
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    /**
     * 会话显示的名字，没有该会话时为 null。
     */
    public String getSessionNameByJID(String jid) {
        return Queries.firstString(mContext, SessionsTable.CONTENT_URI, "participant_name", "participant=?",
                new String[] { jid });
    }

    public void updateParticipantName(String jid, String name) {
        ContentValues values = new ContentValues();
        values.put("participant_name", name);
        mContext.getContentResolver().update(SessionsTable.CONTENT_URI, values, "participant=?", new String[] { jid });
    }

    /**
     * 当前最大的置顶值，没有置顶的会话时为 0。
     */
    public int getTotalPriority() {
        int max = 0;
        Cursor cursor = mContext.getContentResolver().query(SessionsTable.CONTENT_URI,
                new String[] { "MAX(_priority)" }, null, null, null);
        if (cursor == null) {
            return 0;
        }
        if (cursor.moveToFirst()) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return max;
    }

    public void updateSessionPriority(Context context, String participant, int priority) {
        ContentValues values = new ContentValues();
        values.put("_priority", priority);
        // Uses the passed context, not mContext, and every row of that participant gets the same
        // value.
        context.getContentResolver().update(SessionsTable.CONTENT_URI, values, "participant=?",
                new String[] { participant });
    }

    public void cancelSessionPriority(String participant) {
        updateSessionPriority(mContext, participant, 0);
    }
}
