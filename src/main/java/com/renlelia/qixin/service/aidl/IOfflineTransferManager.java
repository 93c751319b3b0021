package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

/**
 * Offline files: the files the server keeps for a conversation (table offlineFiles).
 */
public interface IOfflineTransferManager {

    /** The transfer object of one conversation partner (user or room). */
    IOfflineTransfer getTransfer(String participant) throws RemoteException;

    /** Fetches the offline files exchanged with participant in the window DateUtils.getArchiveMsgDates gives for type. */
    void getOfflineFiles(ISessionManager sessionManager, String participant, String lastTimeStamp, int type)
            throws RemoteException;

    /** As getOfflineFiles, for the files shared in a room. */
    void getSharedOwnFiles(ISessionManager sessionManager, String lastTimeStamp, String participant, int type)
            throws RemoteException;
}
