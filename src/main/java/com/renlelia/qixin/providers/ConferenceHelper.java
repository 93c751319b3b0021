/*
 * Stores and loads conference records: one conferences row per conference keyed by conf_id, and
 * member rows in conferenceProperty linked by confserial. saveConference replaces both sets of
 * rows for a conference, while getConference and getConfMemberInfo rebuild Conference and
 * ConfMemberInfo objects from them. The confserial read back by getConference is the key
 * getConfMemberInfo needs for the members. The two reads query through the Context they are given,
 * while saveConference writes through the application context held by the instance.
 */
package com.renlelia.qixin.providers;

import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.providers.UserDataMeta.ConferencePropertyTable;
import com.renlelia.qixin.providers.UserDataMeta.ConferencesTable;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.Vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议记录（表 conferences）及其成员（表 conferenceProperty，每个成员一行，phone_nums 为所拨号码）。
 */
public class ConferenceHelper {
    private static final String TAG = ConferenceHelper.class.getSimpleName();

    private static volatile ConferenceHelper mConferenceHelper;
    private Context mContext;

    public ConferenceHelper(Context context) {
        mContext = context;
    }

    public static ConferenceHelper getHelperInstance(Context context) {
        if (mConferenceHelper == null) {
            synchronized (ConferenceHelper.class) {
                if (mConferenceHelper == null) {
                    mConferenceHelper = new ConferenceHelper(context.getApplicationContext());
                }
            }
        }
        return mConferenceHelper;
    }

    /**
     * 没有这个会议时为 null。
     */
    public Conference getConference(Context context, String confId) {
        // The null projection loads every column; each value is then found by column name.
        Cursor cursor = context.getContentResolver().query(ConferencesTable.CONTENT_URI, null, "conf_id=?",
                new String[] { confId }, null);
        if (cursor == null) {
            return null;
        }
        Conference conf = null;
        // Only the first matching row is read; when no row matches, conf stays null and null is
        // returned.
        if (cursor.moveToFirst()) {
            conf = new Conference();
            conf.setConfId(confId);
            conf.setConfSerial(cursor.getString(cursor.getColumnIndex("confserial")));
            conf.setConfTitle(cursor.getString(cursor.getColumnIndex("conftitle")));
            conf.setChairMan(cursor.getString(cursor.getColumnIndex("chairman")));
            conf.setStartTime(cursor.getString(cursor.getColumnIndex("starttime")));
            conf.setEndTime(cursor.getString(cursor.getColumnIndex("endtime")));
            conf.setStatus(cursor.getInt(cursor.getColumnIndex("conf_status")));
        }
        cursor.close();
        return conf;
    }

    /**
     * 会议的成员，主持人的角色为 ROLE_CHAIRMAN。
     */
    public List<ConfMemberInfo> getConfMemberInfo(Context context, String confSerial) {
        // An empty list, never null, is returned when the cursor is null or has no rows.
        List<ConfMemberInfo> members = new ArrayList<ConfMemberInfo>();
        Cursor cursor = context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null,
                "confserial=?", new String[] { confSerial }, null);
        if (cursor == null) {
            return members;
        }
        while (cursor.moveToNext()) {
            // Every member is given PHONE_TYPE_WORK_CELL as its phone type, whatever number is
            // stored.
            ConfMemberInfo info = new ConfMemberInfo(cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("jid")), cursor.getString(cursor.getColumnIndex("phone_nums")),
                    Vcard.PHONE_TYPE_WORK_CELL);
            // saveConference writes is_chair_man as 1 or 0, and here it is read as a string, so
            // only "1" sets the chairman role.
            if ("1".equals(cursor.getString(cursor.getColumnIndex("is_chair_man")))) {
                info.setRole(ConfMemberInfo.ROLE_CHAIRMAN);
            }
            members.add(info);
        }
        cursor.close();
        return members;
    }

    /**
     * 记下一次会议（conferences 一行，状态 conf_status）及其成员（conferenceProperty，每人一行）。
     */
    public void saveConference(Conference conf, String endTime, List<ConfMemberInfo> members) {
        android.content.ContentResolver resolver = mContext.getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ConferencesTable.CONF_ID, conf.getConfId());
        values.put(ConferencesTable.CONFSERIAL, conf.getConfSerial());
        // The same serial goes into both CONFSERIAL and SERVER_CONFSERIAL.
        values.put(ConferencesTable.SERVER_CONFSERIAL, conf.getConfSerial());
        values.put(ConferencesTable.CONFTITLE, conf.getConfTitle());
        values.put(ConferencesTable.CHAIRMAN, conf.getChairMan());
        values.put(ConferencesTable.STARTTIME, conf.getStartTime());
        values.put(ConferencesTable.ENDTIME, endTime);
        values.put(ConferencesTable.CONF_STATUS, conf.getStatus());
        // The old row is deleted before the insert, so saving the same conf_id twice still leaves
        // one conferences row.
        resolver.delete(ConferencesTable.CONTENT_URI, "conf_id=?", new String[] { conf.getConfId() });
        resolver.insert(ConferencesTable.CONTENT_URI, values);
        // All member rows for this serial are removed first, so afterwards the stored members are
        // exactly those written by the loop below.
        resolver.delete(ConferencePropertyTable.CONTENT_URI, "confserial=?", new String[] { conf.getConfSerial() });
        for (ConfMemberInfo member : members) {
            // Entries whose jid is "add_btn" or "del_btn", and members without a phone, are
            // skipped; the null check has to stay here because the row below calls
            // getPhone().getPhoneNum().
            if ("add_btn".equals(member.getJid()) || "del_btn".equals(member.getJid()) || member.getPhone() == null) {
                continue;
            }
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(ConferencePropertyTable.CONFSERIAL, conf.getConfSerial());
            row.put(ConferencePropertyTable.JID, member.getJid());
            row.put(ConferencePropertyTable.NAME, member.getName());
            row.put(ConferencePropertyTable.PHONENUMS, member.getPhone().getPhoneNum());
            // Stored as 1 for the chairman and 0 otherwise, which getConfMemberInfo reads back as
            // "1".
            row.put(ConferencePropertyTable.ISCHAIRMAN, member.getRole() == ConfMemberInfo.ROLE_CHAIRMAN ? 1 : 0);
            resolver.insert(ConferencePropertyTable.CONTENT_URI, row);
        }
    }
}
