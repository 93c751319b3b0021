package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.ui.listener.AppUpdateListener;

/**
 * The apps of the user's tenements and public accounts (the "+" popup and the apps tab), reached
 * through ICoreService.
 */
public interface IAppManager {

    void addAppUpdateListener(AppUpdateListener listener) throws RemoteException;

    void removeAppUpdateListener(AppUpdateListener listener) throws RemoteException;

    /** The user opened the app: it is no longer new. */
    void readApps(String appId) throws RemoteException;
}
