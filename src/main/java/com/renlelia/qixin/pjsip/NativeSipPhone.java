package com.renlelia.qixin.pjsip;

/**
 * Java side of the SIP stack in lib ntxsip (loaded by JeApplication). One object is one SIP
 * account; the stack reports registration, incoming calls, call states and received DTMF through
 * the on* methods, on its own thread. Call states are pjsip's inv states, roles pjsip_role_e.
 */
public class NativeSipPhone {

    public static final int STATE_CALLING = 1;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    /** Receives the events of one account. */
    public interface SipEventListener {
        void onRegState(int code);

        void onIncomingCall(int cid, String from, int memberId, String confSerial);

        void onCallState(int cid, int state, int code, int role);

        void onDtmf(int cid, String digits);
    }

    private final SipEventListener mListener;
    private int mAccId = -1;

    public NativeSipPhone(SipEventListener listener) {
        mListener = listener;
    }

    /** 0 default, 1 good, 2 general, 3 bad. */
    public static native int JNI_GetVoipNetQuality(int cid);

    private native int JNI_Register(String host, int port, String account);

    private native void JNI_Unregister(int accId);

    private native int JNI_MakeCall(int accId, String number);

    private native int JNI_Answer(int accId, int cid);

    private native int JNI_Hangup(int accId, int cid, int code);

    private native int JNI_SendDtmf(int accId, int cid, String digits);

    public synchronized boolean register(String host, int port, String account) {
        if (mAccId >= 0) {
            JNI_Unregister(mAccId);
        }
        mAccId = JNI_Register(host, port, account);
        return mAccId >= 0;
    }

    public synchronized boolean isRegistered() {
        return mAccId >= 0;
    }

    public void unregister() {
        int acc;
        synchronized (this) {
            acc = mAccId;
            mAccId = -1;
        }
        if (acc >= 0) {
            JNI_Unregister(acc);
        }
    }

    /** @return the call id, or -1 */
    public int makeCall(String number) {
        int acc = accountId();
        return acc < 0 ? -1 : JNI_MakeCall(acc, number);
    }

    public boolean answer(int cid) {
        int acc = accountId();
        return acc >= 0 && JNI_Answer(acc, cid) == 0;
    }

    /** code 0: end, cancel or decline as the call's state asks. */
    public boolean hangup(int cid, int code) {
        int acc = accountId();
        return acc >= 0 && JNI_Hangup(acc, cid, code) == 0;
    }

    public boolean sendDtmf(int cid, String digits) {
        int acc = accountId();
        return acc >= 0 && JNI_SendDtmf(acc, cid, digits) == 0;
    }

    /** The account is read once, under the lock that register and unregister hold. */
    private synchronized int accountId() {
        return mAccId;
    }

    // called by lib ntxsip

    private void onRegState(int code) {
        mListener.onRegState(code);
    }

    private void onIncomingCall(int cid, String from, int memberId, String confSerial) {
        mListener.onIncomingCall(cid, from, memberId, confSerial);
    }

    private void onCallState(int cid, int state, int code, int role) {
        mListener.onCallState(cid, state, code, role);
    }

    private void onDtmf(int cid, String digits) {
        mListener.onDtmf(cid, digits);
    }
}
