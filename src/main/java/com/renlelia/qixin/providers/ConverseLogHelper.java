/*
 * Adds and removes conference entries in the converseLogs table, the same table CallLogHelper uses
 * for calls. Conference rows are marked by call_type 0 and data_type 1 and carry the conference ID
 * in call_id, which is the key delConfLog deletes by.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.providers.UserDataMeta.ConverseLogTable;

/**
 * 通话与会议记录（表 converseLogs）。会议记录的 call_id 为会议ID。
 */
public class ConverseLogHelper {
    private static final String TAG = ConverseLogHelper.class.getSimpleName();

    private static volatile ConverseLogHelper mConverseLogHelper;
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
        // Deletes every row with this call_id, whatever its data_type.
        mContext.getContentResolver().delete(ConverseLogTable.CONTENT_URI, "call_id=?", new String[] { callId });
    }

    /**
     * 会议结束时记一条会议记录：call_type 0，data_type 1，call_id 为会议ID。
     */
    public void insertConfLog(String confId, String confSerial, String title, String chairMan, String startTime,
            String endTime, long durationMs) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ConverseLogTable.CALL_ID, confId);
        // the log lists show only rows with a call_user (Call/ConfLogsAdapter.onBindViewHolder)
        values.put(ConverseLogTable.CALL_USER, chairMan);
        // The conference serial goes into SERIAL_NUM and the title into CALL_NAME, the name column
        // used for calls.
        values.put(ConverseLogTable.SERIAL_NUM, confSerial);
        values.put(ConverseLogTable.CALL_NAME, title);
        // call_type 0 together with data_type 1 marks a conference row;
        // CallLogHelper.deleteCallLog only deletes data_type 0, so these rows are not removed by
        // it.
        values.put(ConverseLogTable.CALL_TYPE, 0);
        values.put(ConverseLogTable.DATA_TYPE, 1);
        values.put(ConverseLogTable.STARTTIME, startTime);
        values.put(ConverseLogTable.ENDTIME, endTime);
        values.put(ConverseLogTable.CALL_DURATION, durationMs);
        mContext.getContentResolver().insert(ConverseLogTable.CONTENT_URI, values);
    }
}
