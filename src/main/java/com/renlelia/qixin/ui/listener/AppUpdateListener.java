package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by IAppManager when the stored app list changed or an app stopped being new. */
public abstract class AppUpdateListener {

    public void onAppListUpdate() throws RemoteException {
    }

    public void onAppNewStateChange(String appId) throws RemoteException {
    }
}
