package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Version;

/** Told by IVersionManager when the server announces a new version of the app. */
public abstract class VersionListener {

    public void onVersionUpdate(Version version) throws RemoteException {
    }
}
