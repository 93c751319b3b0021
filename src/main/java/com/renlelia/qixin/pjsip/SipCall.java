/*
 * Holds the fixed facts of one call: id, call type, role, number, jid and name. It also holds a
 * log id and two timestamps that callers fill in while the call goes on. The start time is taken
 * when the object is built. The connect time and the call log id keep their defaults until their
 * setters run.
 */
package com.renlelia.qixin.pjsip;

/**
 * The call the phone is in, as ISipPhoneManager.getCurrentCall() gives it: call type 0 for a
 * call between two parties, 1 for a conference leg.
 */
public class SipCall {

    public static final int TYPE_CALL = 0;
    public static final int TYPE_CONFERENCE = 1;

    private final int mCid;
    private final int mCallType;
    private final PJSIP_ROLE mRole;
    private final String mNumber;
    private final String mJid;
    private final String mName;
    /**
     * Stays -1 until setCallLogId stores an id.
     */
    private long mCallLogId = -1;
    private long mStartTime;
    /**
     * Stays 0 until setConnectTime is called.
     */
    private long mConnectTime;

    public SipCall(int cid, int callType, PJSIP_ROLE role, String number, String jid, String name) {
        mCid = cid;
        mCallType = callType;
        mRole = role;
        mNumber = number;
        mJid = jid;
        mName = name;
        // This is wall-clock milliseconds at construction, not at connection, and no method of
        // this class changes it afterwards.
        mStartTime = System.currentTimeMillis();
    }

    public int getCid() {
        return mCid;
    }

    public int getCallType() {
        return mCallType;
    }

    public PJSIP_ROLE getRole() {
        return mRole;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public long getCallLogId() {
        return mCallLogId;
    }

    public void setCallLogId(long callLogId) {
        mCallLogId = callLogId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getConnectTime() {
        return mConnectTime;
    }

    public void setConnectTime(long connectTime) {
        mConnectTime = connectTime;
    }
}
