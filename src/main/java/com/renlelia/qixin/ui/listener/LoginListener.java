package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/** Told by IXmppConnection about a login run in the background (startLoginInBackground). */
public abstract class LoginListener {

    /** Not logged in yet; the next try comes in seconds. */
    public void loginingIn(int seconds) throws RemoteException {
    }

    /** The server refused the saved user name or password. */
    public void authFailed() throws RemoteException {
    }

    public void logined() throws RemoteException {
    }
}
