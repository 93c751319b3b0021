package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.ConverseLogTable;

/**
 * 通话与会议记录（表 converseLogs）。会议记录的 call_id 为会议ID。
 */
public class ConverseLogHelper {
    private static final String TAG = ConverseLogHelper.class.getSimpleName();

    private static ConverseLogHelper mConverseLogHelper;
    private Context mContext;

    public ConverseLogHelper(Context context) {
        mContext = context;
    }

    public static ConverseLogHelper getHelperInstance(Context context) {
        if (mConverseLogHelper == null) {
            synchronized (ConverseLogHelper.class) {
                if (mConverseLogHelper == null) {
                    mConverseLogHelper = new ConverseLogHelper(context.getApplicationContext());
                }
            }
        }
        return mConverseLogHelper;
    }

    public void delConfLog(String callId) {
        mContext.getContentResolver().delete(ConverseLogTable.CONTENT_URI, "call_id=?", new String[] { callId });
    }
}
