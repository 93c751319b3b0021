package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ConfMemberInfo;

/**
 * Conference notices of IConferenceManager: connection restored (notify 1), a member's status,
 * and the conference's status (0 ended, 3 all muted, 4 all may speak, 5/10 missed, 11 closed).
 */
public abstract class ConferenceListener {

    public void onConferenceConnectNotify(int notify) throws RemoteException {
    }

    public void onConfMemberStatusNty(ConfMemberInfo info, String confSerial, String onLine) throws RemoteException {
    }

    public void onConferenceStatusNotify(String confSerial, String confId, int status) throws RemoteException {
    }
}
