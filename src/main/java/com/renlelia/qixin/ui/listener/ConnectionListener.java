package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

/**
 * Told by IXmppConnection about the XMPP link. Screens override what they need.
 * connectionClosedOnError reasons: see the REASON_ constants.
 */
public abstract class ConnectionListener {

    /** Closing error reasons handed to {@link #connectionClosedOnError(int)}. */
    public static final int REASON_SERVER_ERROR = 1;
    public static final int REASON_NETWORK_ERROR = 2;
    public static final int REASON_CONFLICT = 3;
    /** Sessions the server ended for an account policy (MainActivity returns to the login screen). */
    public static final int REASON_PASSWORD_CHANGED = 4;
    public static final int REASON_ACCOUNT_DELETED = 5;
    public static final int REASON_ACCOUNT_LIMITED = 6;
    public static final int REASON_COMPANY_DELETED = 7;
    public static final int REASON_COMPANY_LIMITED = 8;
    public static final int REASON_RESOURCE_DELETED = 9;

    /** The connection was closed on purpose (logout). */
    public void connectionClosed() throws RemoteException {
    }

    /** The connection broke; reason is one of the REASON_ codes. */
    public void connectionClosedOnError(int reason) throws RemoteException {
    }

    /** A reconnection try comes in seconds; attempts counts the tries of this run from 1. */
    public void reconnectingIn(int seconds, int attempts) throws RemoteException {
    }

    public void reconnectionSuccessful() throws RemoteException {
    }

    public void reconnectionFailed() throws RemoteException {
    }

    /** The connection is down (after a close or a failed reconnection try). */
    public void didDisconnect() throws RemoteException {
    }
}
