package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by IContactManager about changes of the logged-in user's account. */
public abstract class UserInfoListener {

    /** Account status: "normal", "dimission", "inactive", "lock". */
    public void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException {
    }

    /** Role: "normal", "tenementAdmin", "superAdmin". */
    public void onUserRoleChanged(String oldRole, String newRole) throws RemoteException {
    }
}
