/*
 * Reads a person's department name from the positions table, using a single instance built lazily
 * from the application context.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.PositionTable;

/**
 * 任职（表 positions）：一个人在各租户里的部门（orgunit）、职位和工作号码。
 */
public class PositionHelper {
    private static final String TAG = PositionHelper.class.getSimpleName();

    private static volatile PositionHelper mPositionHelper;
    private Context mContext;

    public PositionHelper(Context context) {
        mContext = context;
    }

    public static PositionHelper getHelperInstance(Context context) {
        if (mPositionHelper == null) {
            synchronized (PositionHelper.class) {
                if (mPositionHelper == null) {
                    mPositionHelper = new PositionHelper(context.getApplicationContext());
                }
            }
        }
        return mPositionHelper;
    }

    /**
     * 第一个有部门的任职的部门名，没有时为 null。
     */
    public String getOneDepartmentByJid(String jid) {
        // NULL and empty orgunit values are skipped; no sort order is given, so which matching row
        // comes first is up to the provider.
        return Queries.firstString(mContext, PositionTable.CONTENT_URI, "orgunit",
                "jid=? and orgunit is not null and orgunit != ''", new String[] { jid });
    }
}
