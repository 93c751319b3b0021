/*
 * Reads and updates the tenements table through the content resolver. It tests whether any
 * tenement is flagged has_newer, clears that flag on every row, lists all tids, and looks up a
 * tenement's name or icon by tid. A single instance, built lazily on the application context, is
 * shared by all callers.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.TenementsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 租户（企业，表 tenements）。has_newer 为 1 表示该租户的组织架构有未看过的更新。
 */
public class TenementHelper {
    private static final String TAG = TenementHelper.class.getSimpleName();

    private static volatile TenementHelper mTenementHelper;
    private Context mContext;

    public TenementHelper(Context context) {
        mContext = context;
    }

    public static TenementHelper getHelperInstance(Context context) {
        if (mTenementHelper == null) {
            synchronized (TenementHelper.class) {
                if (mTenementHelper == null) {
                    // The application context is kept so the shared instance holds no activity;
                    // contexts passed on later calls are ignored.
                    mTenementHelper = new TenementHelper(context.getApplicationContext());
                }
            }
        }
        return mTenementHelper;
    }

    public boolean hasAnyNewerOrg() {
        Cursor cursor = mContext.getContentResolver().query(TenementsTable.CONTENT_URI, new String[] { "_id" },
                "has_newer=?", new String[] { "1" }, null);
        if (cursor == null) {
            return false;
        }
        boolean newer = cursor.getCount() > 0;
        cursor.close();
        return newer;
    }

    public void setAllTenementHasNoNewer() {
        ContentValues values = new ContentValues();
        values.put("has_newer", 0);
        // Null selection, so every tenement row is cleared at once.
        mContext.getContentResolver().update(TenementsTable.CONTENT_URI, values, null, null);
    }

    public List<String> getTenementIds() {
        List<String> tids = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver().query(TenementsTable.CONTENT_URI, new String[] { "tid" }, null,
                null, null);
        if (cursor == null) {
            return tids;
        }
        // Adds one entry per row in the provider's order, keeping duplicates and null tids. The
        // list stays empty when the query returns no cursor.
        while (cursor.moveToNext()) {
            tids.add(cursor.getString(0));
        }
        cursor.close();
        return tids;
    }

    public String getTenementNameByTid(String tid) {
        return getTenementString(tid, "name");
    }

    public String getIconByTid(String tid) {
        return getTenementString(tid, "icon");
    }

    /**
     * Shared lookup for name and icon: the column's value in the first row whose tid matches, or
     * null.
     */
    private String getTenementString(String tid, String column) {
        return Queries.firstString(mContext, TenementsTable.CONTENT_URI, column, "tid=?", new String[] { tid });
    }
}
