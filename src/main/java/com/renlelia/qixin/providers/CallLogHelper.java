/*
 * Reads and writes call records in the converseLogs table through the content resolver. A call is
 * recorded in two steps: insertCallLog adds a row when the call starts, with duration 0, and
 * returns its _id, and finishCallLog later uses that _id to set the final type, end time and
 * duration. updateCallDuration sets only the duration, keyed by the _id as a string.
 * getMissCallCountById counts one user's missed calls, and deleteCallLog removes plain call rows
 * by their start time.
 */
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

    /**
     * Compared as the string "4" in the selection arguments of getMissCallCountById.
     */
    public static final int CALL_TYPE_MISSED = 4;

    private static volatile CallLogHelper mCallLogHelper;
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
        // Only _id is projected because only the number of matching rows is used.
        Cursor cursor = mContext.getContentResolver().query(ConverseLogTable.CONTENT_URI, new String[] { "_id" },
                "call_user=? and call_type=?", new String[] { jid, String.valueOf(CALL_TYPE_MISSED) }, null);
        // A null cursor is reported as zero missed calls.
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

    /**
     * 新增一条通话记录（通话开始时），返回其 _id；通话时长由 updateCallDuration 写入。
     */
    public long insertCallLog(String jid, String name, String number, int callType, long startTime) {
        ContentValues values = new ContentValues();
        values.put(ConverseLogTable.CALL_USER, jid);
        values.put(ConverseLogTable.CALL_NAME, name);
        values.put(ConverseLogTable.CALL_NUM, number);
        values.put(ConverseLogTable.CALL_TYPE, callType);
        // data_type 0 marks a plain call row, and deleteCallLog only deletes rows with data_type
        // "0", so conference rows written with data_type 1 are not touched by it.
        values.put(ConverseLogTable.DATA_TYPE, 0);
        values.put(ConverseLogTable.CALL_COUNT, 1);
        // The start time is stored as the decimal string of the long, for example 1000 becomes
        // "1000", so deleteCallLog must be given the same string form to match.
        values.put(ConverseLogTable.STARTTIME, String.valueOf(startTime));
        values.put(ConverseLogTable.CALL_DURATION, 0);
        android.net.Uri uri = mContext.getContentResolver().insert(ConverseLogTable.CONTENT_URI, values);
        // ContentUris.parseId reads the trailing numeric segment of the returned Uri; when insert
        // returns null, -1 is returned instead of an id.
        return uri == null ? -1 : android.content.ContentUris.parseId(uri);
    }

    /**
     * 通话结束：写入通话类型（来电未接时为未接）、结束时间和时长（毫秒）。
     */
    public void finishCallLog(long callLogId, int callType, long endTime, long durationMs) {
        ContentValues values = new ContentValues();
        // The type passed here overwrites the one set by insertCallLog, for example an incoming
        // call (3) that was not answered becomes missed (4).
        values.put(ConverseLogTable.CALL_TYPE, callType);
        values.put(ConverseLogTable.ENDTIME, String.valueOf(endTime));
        values.put(ConverseLogTable.CALL_DURATION, durationMs);
        mContext.getContentResolver().update(ConverseLogTable.CONTENT_URI, values, "_id=?",
                new String[] { String.valueOf(callLogId) });
    }

    /**
     * 删除开始时间为 callDate 的通话记录。
     */
    public int deleteCallLog(String callDate) {
        // Returns the count of deleted rows reported by the resolver.
        return mContext.getContentResolver().delete(ConverseLogTable.CONTENT_URI, "starttime=? and data_type=?",
                new String[] { callDate, "0" });
    }
}
