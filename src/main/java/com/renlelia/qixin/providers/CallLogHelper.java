package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.ConverseLogTable;

/**
 * 通话记录（表 converseLogs，通话列表显示的就是它）。call_type：1 呼出，3 呼入，4 未接，0 会议。
 */
public class CallLogHelper {
    private static final String TAG = CallLogHelper.class.getSimpleName();

    public static final int CALL_TYPE_MISSED = 4;

    private static CallLogHelper mCallLogHelper;
    private Context mContext;

    public CallLogHelper(Context context) {
        mContext = context;
    }

    public static CallLogHelper getHelperInstance(Context context) {
        if (mCallLogHelper == null) {
            synchronized (CallLogHelper.class) {
                if (mCallLogHelper == null) {
                    mCallLogHelper = new CallLogHelper(context.getApplicationContext());
                }
            }
        }
        return mCallLogHelper;
    }

    /**
     * 此人的未接来电次数。
     */
    public int getMissCallCountById(String jid) {
        Cursor cursor = mContext.getContentResolver().query(ConverseLogTable.CONTENT_URI, new String[] { "_id" },
                "call_user=? and call_type=?", new String[] { jid, String.valueOf(CALL_TYPE_MISSED) }, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 通话结束时写入通话时长（毫秒）。callLogId 为记录的 _id。
     */
    public void updateCallDuration(String callLogId, String durationMs) {
        if (callLogId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("call_duration", durationMs);
        mContext.getContentResolver().update(ConverseLogTable.CONTENT_URI, values, "_id=?", new String[] { callLogId });
    }
}
