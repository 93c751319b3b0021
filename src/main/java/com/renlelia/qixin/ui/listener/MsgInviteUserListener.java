package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by IContactManager when an administrator added the logged-in user to a tenement. */
public abstract class MsgInviteUserListener {

    public void onInviteUserMsg(String tenementId, String tenementName, String adminName) throws RemoteException {
    }
}
