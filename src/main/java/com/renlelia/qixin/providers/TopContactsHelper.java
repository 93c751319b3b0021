/*
 * Keeps a set of jids in the topContacts table through the content resolver. It adds a jid once,
 * stamped with the current time, tests whether a jid is present, and removes it. A single lazily
 * built instance on the application context is shared by all callers.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.TopContactsTable;

/**
 * 常用联系人（表 topContacts），公众号关注后也记在这里。
 */
public class TopContactsHelper {
    private static final String TAG = TopContactsHelper.class.getSimpleName();

    private static volatile TopContactsHelper mTopContactsHelper;
    private Context mContext;

    public TopContactsHelper(Context context) {
        mContext = context;
    }

    public static TopContactsHelper getHelperInstance(Context context) {
        if (mTopContactsHelper == null) {
            synchronized (TopContactsHelper.class) {
                if (mTopContactsHelper == null) {
                    mTopContactsHelper = new TopContactsHelper(context.getApplicationContext());
                }
            }
        }
        return mTopContactsHelper;
    }

    public void addTopContact(String jid) {
        // Checked first so repeated adds for one jid leave a single row; the earlier modify_date
        // is kept.
        if (isTopContactExist(jid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        // Milliseconds since the epoch, written as a decimal string into the TEXT column.
        values.put("modify_date", String.valueOf(System.currentTimeMillis()));
        mContext.getContentResolver().insert(TopContactsTable.CONTENT_URI, values);
    }

    public boolean isTopContactExist(String jid) {
        Cursor cursor = mContext.getContentResolver().query(TopContactsTable.CONTENT_URI, new String[] { "_id" },
                "jid=?", new String[] { jid }, null);
        if (cursor == null) {
            return false;
        }
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    public void removeTopContact(String jid) {
        // Removes every row with this jid.
        mContext.getContentResolver().delete(TopContactsTable.CONTENT_URI, "jid=?", new String[] { jid });
    }
}
