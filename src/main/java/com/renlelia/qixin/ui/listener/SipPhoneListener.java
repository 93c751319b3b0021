package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/**
 * Call events of ISipPhoneManager. Outgoing: onCallOut, onCalleeRinging, onCallConnected, then
 * onCallEnd or one of the failures; incoming: onIncomingCall, onCallConnected, onCallEnd, or
 * onCallerRequestTerminated (role = PJSIP_ROLE ordinal) when the caller gives up. onCallFinish
 * follows every end. Override what is needed.
 */
public abstract class SipPhoneListener {

    public void onIncomingCall(int cid) throws RemoteException {
    }

    public void onCallOut(int cid) throws RemoteException {
    }

    public void onCalleeRinging(int cid) throws RemoteException {
    }

    public void onCallerRequestTerminated(int cid, int role) throws RemoteException {
    }

    public void onCallerRequestTimeout(int cid) throws RemoteException {
    }

    public void onCalleeTemporarilyUnavailable(int cid) throws RemoteException {
    }

    public void onCalleeRejected(int cid) throws RemoteException {
    }

    public void onCallConnected(int cid, long callLogId) throws RemoteException {
    }

    public void onCallEnd(int cid) throws RemoteException {
    }

    public void onCallDisconnElse(int cid) throws RemoteException {
    }

    public void onAnswerFail(int cid) throws RemoteException {
    }

    public void onHangupFail(int cid) throws RemoteException {
    }

    public void onCallFinish() throws RemoteException {
    }
}
