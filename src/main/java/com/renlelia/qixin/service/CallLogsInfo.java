/*
 * Holds one row of the call-log list as a bean filled through setters. Equality and hashing look
 * at only four fields, so rows that differ only in names, dates, numbers or call types still count
 * as the same entry when those four agree. hashCode builds a string from the same four fields that
 * equals compares, so the two agree for hash-based collections.
 */
package com.renlelia.qixin.service;

import android.text.TextUtils;

/**
 * 通话记录列表的一行。mCallLogsType：0 通话记录（表 converseLogs），1 会议，2 分隔行。
 */
public class CallLogsInfo {
    private String mCallJid;
    private String mGroupId;
    private int mCallType;
    private int mDataType;
    private String mCallDate;
    private String mCallName;
    private String mCallerName;
    private String mCallNum;
    private String mConfId;
    private String mConfSerial;
    private int mConfType;
    private int mCallLogsType;

    public CallLogsInfo() {
    }

    public String getCallJid() {
        return mCallJid;
    }

    public void setCallJid(String callJid) {
        mCallJid = callJid;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public int getDataType() {
        return mDataType;
    }

    public void setDataType(int dataType) {
        mDataType = dataType;
    }

    public String getCallDate() {
        return mCallDate;
    }

    public void setCallDate(String callDate) {
        mCallDate = callDate;
    }

    public String getCallName() {
        return mCallName;
    }

    public void setCallName(String callName) {
        mCallName = callName;
    }

    public String getCallerName() {
        return mCallerName;
    }

    public void setCallerName(String callerName) {
        mCallerName = callerName;
    }

    public String getCallNum() {
        return mCallNum;
    }

    public void setCallNum(String callNum) {
        mCallNum = callNum;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String confId) {
        mConfId = confId;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String confSerial) {
        mConfSerial = confSerial;
    }

    public int getConfType() {
        return mConfType;
    }

    public void setConfType(int confType) {
        mConfType = confType;
    }

    public int getCallLogsType() {
        return mCallLogsType;
    }

    public void setCallLogsType(int callLogsType) {
        mCallLogsType = callLogsType;
    }

    /**
     * 同一行：类型、分组、会议ID与序号都相同（列表刷新时用 containsAll 判断会议行是否已在）。
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof CallLogsInfo)) {
            return false;
        }
        CallLogsInfo other = (CallLogsInfo) o;
        // TextUtils.equals treats two nulls as equal, so two rows that both lack a group,
        // conference ID or serial still match on that field.
        return mCallLogsType == other.mCallLogsType && TextUtils.equals(mGroupId, other.mGroupId)
                && TextUtils.equals(mConfId, other.mConfId) && TextUtils.equals(mConfSerial, other.mConfSerial);
    }

    @Override
    public int hashCode() {
        // String concatenation turns null into the text "null", so equal rows always build the
        // same key and hash alike. For example, type 1 with group null, conference "12" and serial
        // "3" hashes the string "1|null|12|3".
        return (mCallLogsType + "|" + mGroupId + "|" + mConfId + "|" + mConfSerial).hashCode();
    }
}
