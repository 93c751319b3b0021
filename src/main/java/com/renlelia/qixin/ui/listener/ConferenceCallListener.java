package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/**
 * A conference leg of ISipPhoneManager: the conference server calls this phone (memberId is the
 * member it calls), or the leg was refused.
 */
public abstract class ConferenceCallListener {

    public void onConferenceCall(int cid, int memberId) throws RemoteException {
    }

    public void onConferenceReject() throws RemoteException {
    }
}
