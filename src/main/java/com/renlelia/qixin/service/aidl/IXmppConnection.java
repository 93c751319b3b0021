package com.renlelia.qixin.service.aidl;

import android.os.RemoteException;

import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.LoginListener;

/**
 * The XMPP connection of CoreService, reached through ICoreService.getXmppConnection().
 */
public interface IXmppConnection {

    /** Full JID of the logged-in user (user@domain/resource). */
    String getXmppUser() throws RemoteException;

    /** user@domain. */
    String getBareXmppUser() throws RemoteException;

    /** The XMPP domain. */
    String getServiceName() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isAuthentificated() throws RemoteException;

    void addConnectionListener(ConnectionListener listener) throws RemoteException;

    void removeConnectionListener(ConnectionListener listener) throws RemoteException;

    void addLoginListener(LoginListener listener) throws RemoteException;

    void removeLoginListener(LoginListener listener) throws RemoteException;

    /** Logs in with the saved account on a background thread, retrying until it succeeds or is refused. */
    void startLoginInBackground(int startMode) throws RemoteException;

    /** A system property the server keeps for the user ("" if none). */
    String getSystemProperty(String key) throws RemoteException;

    /** Loads the user's tenements (Tenement.TYPE_LOAD_DB / TYPE_LOAD_SERVER). */
    void getTenement(int type) throws RemoteException;
}
