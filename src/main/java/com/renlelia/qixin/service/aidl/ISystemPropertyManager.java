package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

/** Addresses of the server's web pages, reached through ICoreService. */
public interface ISystemPropertyManager {

    /**
     * The URL in the system property key; when the server sets none, the general configuration's
     * value for name; "" when neither has one.
     */
    String getExternalUrl(String key, String name) throws RemoteException;
}
