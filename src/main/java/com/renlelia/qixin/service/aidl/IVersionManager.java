package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.ui.listener.VersionListener;

/** New versions of the app on the server, reached through ICoreService. */
public interface IVersionManager {

    void addVersionListener(VersionListener listener) throws RemoteException;

    void removeListener(VersionListener listener) throws RemoteException;

    /**
     * Asks the server for its version of the app (blocking); SharePrefUtils.hasNewVersion tells
     * afterwards whether it is newer. Null when the server did not answer.
     */
    Version checkVersion() throws RemoteException;
}
