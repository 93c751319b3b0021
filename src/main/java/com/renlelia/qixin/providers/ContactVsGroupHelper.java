/*
 * Counts a contact's department memberships in the contactvsgroup table through the content
 * resolver, using a single instance built lazily from the application context.
 */
package com.renlelia.qixin.providers;

import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.ContactVsGroupsTable;

/**
 * 联系人与部门的对应（表 contactvsgroup）。
 */
public class ContactVsGroupHelper {
    private static final String TAG = ContactVsGroupHelper.class.getSimpleName();

    private static volatile ContactVsGroupHelper mContactVsGroupHelper;
    private Context mContext;

    public ContactVsGroupHelper(Context context) {
        mContext = context;
    }

    public static ContactVsGroupHelper getHelperInstance(Context context) {
        if (mContactVsGroupHelper == null) {
            synchronized (ContactVsGroupHelper.class) {
                if (mContactVsGroupHelper == null) {
                    mContactVsGroupHelper = new ContactVsGroupHelper(context.getApplicationContext());
                }
            }
        }
        return mContactVsGroupHelper;
    }

    /**
     * 此人所在的部门数，0 表示不在任何组织里。
     */
    public int getCountByJid(String jid) {
        // Only _id is projected; each row with this jid counts once, so duplicate rows are counted
        // too.
        Cursor cursor = mContext.getContentResolver().query(ContactVsGroupsTable.CONTENT_URI, new String[] { "_id" },
                "jid=?", new String[] { jid }, null);
        // A null cursor gives 0, the same result as a person in no organisation.
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
