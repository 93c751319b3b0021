package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by IContactManager when the logged-in user was removed from the last tenement it belonged to. */
public abstract class MsgRemoveUserListener {

    public void onRemoveUserMsg(String tenementId, String tenementName, String adminName) throws RemoteException {
    }
}
