package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.OfflineFile;

/**
 * The offline-file transfers with one conversation partner.
 */
public interface IOfflineTransfer {

    /** Declines a file sent to this user: the server drops it and the row is marked refused. */
    void refuseOffineFile(OfflineFile file) throws RemoteException;
}
