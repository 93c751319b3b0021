/*
 * Writes a participant's unread value into the unread table, one row per participant. The row is
 * updated in place, or inserted when it is missing. A single lazily built instance on the
 * application context is shared by all callers.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.UnreadTable;

/**
 * 每个会话对方一行的未读标记（表 unread）：1 有未读消息，0 没有。会话列表以它显示未读提示。
 */
public class UnreadHelper {
    private static final String TAG = UnreadHelper.class.getSimpleName();

    private static volatile UnreadHelper mUnreadHelper;
    private Context mContext;

    public UnreadHelper(Context context) {
        mContext = context;
    }

    public static UnreadHelper getHelperInstance(Context context) {
        if (mUnreadHelper == null) {
            synchronized (UnreadHelper.class) {
                if (mUnreadHelper == null) {
                    mUnreadHelper = new UnreadHelper(context.getApplicationContext());
                }
            }
        }
        return mUnreadHelper;
    }

    /**
     * 写入 participant 的未读值，没有这一行时新建。
     */
    public void updateUnRead(String bareJid, int count) {
        ContentValues values = new ContentValues();
        values.put("unread", count);
        int rows = mContext.getContentResolver().update(UnreadTable.CONTENT_URI, values, "participant=?",
                new String[] { bareJid });
        // No row matched, so one is inserted, and participant is added to the values only here
        // because the update already filtered on it. For a new jid, update returns 0 and then a
        // row of (participant, unread) is inserted.
        if (rows <= 0) {
            values.put("participant", bareJid);
            mContext.getContentResolver().insert(UnreadTable.CONTENT_URI, values);
        }
    }
}
