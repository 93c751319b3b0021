package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by INewOrgManager about organisation pushes from the server. */
public abstract class NewOrgListener {

    /** jid accepted the invitation of adminId into tenement tid. */
    public void onAcceptOrgInviteSuccess(String jid, String adminId, String tid) throws RemoteException {
    }

    /** adminName removed jid from tenement tid (tenementName). */
    public void onReceiveOrgRemove(String jid, String tid, String tenementName, String adminId, String adminName)
            throws RemoteException {
    }

    /** A tenement was created for this user on another client. */
    public void onMsgCreateTenement(String id, String operator, String from) throws RemoteException {
    }

    public void onAsAdmin(String tid) throws RemoteException {
    }

    public void onLoseAdmin(String tid) throws RemoteException {
    }

    /** The tenement's organisation changed on the server (it is marked as having a newer one). */
    public void onUpdateTenement(String tid) throws RemoteException {
    }

    public void onDeleteTenement(String tid) throws RemoteException {
    }

    /** The organisation in the database was replaced by a downloaded one. */
    public void onOrgUpdated() throws RemoteException {
    }
}
