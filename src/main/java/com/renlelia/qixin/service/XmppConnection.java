/*
 * Owns the one smack connection of the service and the login around it. login is synchronized: it
 * reuses the connection while address, port and account stay the same, and otherwise builds a new
 * one and announces it to the OnConnectionCreatedListener. It then authenticates and loads the
 * server's system properties, and startLoginInBackground repeats login on its own thread with
 * growing waits. SmackListener turns smack's events into reason codes for the registered
 * ConnectionListeners; for a policy end it also stops reconnection and stores what the login
 * screen shows. destroy is kept unsynchronized and interrupts the login thread, then disconnects
 * in the background.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.SystemPropertyIQ;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.LoginListener;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The XMPP connection of CoreService over smack's XMPPConnection: logs in at the address
 * ServerAddr holds, passes smack's connection events on to the screens' ConnectionListeners and
 * keeps the user's system properties. Reconnection is smack's ReconnectionManager's.
 */
public class XmppConnection implements IXmppConnection {

    private static final String TAG = XmppConnection.class.getSimpleName();

    /**
     * Resource part of the full jid on every login.
     */
    private static final String RESOURCE = "android";

    /** Results of {@link #login(String, String)}. */
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_CONNECT_FAILED = 1;
    public static final int LOGIN_AUTH_FAILED = 2;
    /**
     * Every other failure: an XMPPException without "authentication" in its message, an
     * IllegalStateException, or destroy running during the connect.
     */
    public static final int LOGIN_ERROR = 3;

    /**
     * The company server's app-specific conditions of the stream error that ends a session for an
     * account policy (the last element of the error, smack's code), in the order of the reasons
     * ConnectionListener.REASON_PASSWORD_CHANGED to REASON_RESOURCE_DELETED, and their texts.
     */
    private static final List<String> POLICY_CONDITIONS = Arrays.asList("password-changed", "account-deleted",
            "account-limited", "company-deleted", "company-limited", "resource-deleted");
    /**
     * Same order and length as POLICY_CONDITIONS: the index found for a condition picks its text,
     * so both lists must change together.
     */
    private static final int[] POLICY_TEXTS = {R.string.password_modified_in_other_place, R.string.acc_deleted_tip,
            R.string.acc_source_limited, R.string.company_deleted_tip, R.string.company_limited_tip,
            R.string.resource_deleted_tip};

    /** Told about each new smack connection, after its first connect and before logging in. */
    public interface OnConnectionCreatedListener {
        void onConnectionCreated(XMPPConnection connection);
    }

    private final Context mContext;
    private final OnConnectionCreatedListener mCreatedListener;
    /**
     * Volatile because the getters and destroy read it outside the lock that login holds. Only
     * login replaces it, and closeConnection sets it to null.
     */
    private volatile XMPPConnection mConnection;
    /**
     * Kept so that a policy end can switch off reconnection on the current connection's
     * configuration.
     */
    private ConnectionConfiguration mConfig;
    private volatile boolean mStarted = false;
    /**
     * Once set it stays set: the background loop ends, and a login in progress closes its
     * connection after the connect.
     */
    private volatile boolean mDestroyed = false;
    private volatile Thread mLoginThread;
    private final List<ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<LoginListener> mLoginListeners = new CopyOnWriteArrayList<LoginListener>();
    /**
     * Holds the latest login's answer and is cleared before each fetch, so after a failed fetch
     * every key reads as empty.
     */
    private final Map<String, String> mSystemProperties = new ConcurrentHashMap<String, String>();
    /**
     * A single instance, so removing it and adding it again never leaves two registrations on one
     * connection.
     */
    private final SmackListener mSmackListener = new SmackListener();

    public XmppConnection(Context context, OnConnectionCreatedListener createdListener) {
        mContext = context;
        mCreatedListener = createdListener;
        ProviderManager.getInstance().addIQProvider(SystemPropertyIQ.ELEMENT, SystemPropertyIQ.NAMESPACE,
                new SystemPropertyIQ.Provider());
    }

    /** The smack connection (null before the first login), for the managers. */
    public XMPPConnection getConnection() {
        return mConnection;
    }

    /** True once a user session began in this service: a login succeeded or a background login was started. */
    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Connects to ServerAddr's XMPP address (a new smack connection if there is none for it) and
     * logs in; returns one of the LOGIN_ codes.
     */
    public synchronized int login(String username, String password) {
        ServerAddr addr = JeApplication.mServerAddr;
        if (TextUtils.isEmpty(addr.mXmppLoginIP) || "0.0.0.0".equals(addr.mXmppLoginIP)) {
            addr.load(mContext);
        }
        boolean created = false;
        // A logged-in connection of another user name is closed, so the other account starts on a
        // connection of its own.
        if (mConnection != null && mConnection.isAuthenticated()
                && !username.equals(StringUtils.parseName(mConnection.getUser()))) {
            // another account: a session of its own
            closeConnection();
        }
        try {
            // A new connection is built only when there is none or the address or port changed; a
            // server change in ServerAddr thus replaces the old connection.
            if (mConnection == null || !addr.mXmppLoginIP.equals(mConnection.getHost())
                    || addr.mXmppLoginPort != mConnection.getPort()) {
                closeConnection();
                ConnectionConfiguration config = new ConnectionConfiguration(addr.mXmppLoginIP, addr.mXmppLoginPort);
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                if (!TextUtils.isEmpty(trustStore)) {
                    config.setTruststorePath(trustStore);
                    config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
                }
                // Lets smack reconnect after a drop; a policy end switches this off on mConfig.
                config.setReconnectionAllowed(true);
                mConfig = config;
                mConnection = new XMPPConnection(config);
                created = true;
            }
            if (!mConnection.isConnected()) {
                mConnection.connect();
                // connect can also run on a reused connection, so removing first keeps
                // SmackListener from being registered twice.
                mConnection.removeConnectionListener(mSmackListener);
                mConnection.addConnectionListener(mSmackListener);
                // Only a connection built in this call is announced, once, after its first connect
                // and before the login.
                if (created && mCreatedListener != null) {
                    mCreatedListener.onConnectionCreated(mConnection);
                }
            }
        } catch (XMPPException e) {
            JeLog.e(TAG, "connect failed: " + e.getMessage());
            return LOGIN_CONNECT_FAILED;
        }
        // destroy may have run while connect waited; the fresh connection is then closed rather
        // than logged in.
        if (mDestroyed) {
            closeConnection();
            return LOGIN_ERROR;
        }
        if (!mConnection.isAuthenticated()) {
            try {
                mConnection.login(username, password, RESOURCE);
            } catch (XMPPException e) {
                JeLog.e(TAG, "login failed: " + e.getMessage());
                // smack keeps a failed SASL negotiation's state for the connection's life: the
                // next login would fail at once though the server accepts it, so it gets a new one
                closeConnection();
                String message = String.valueOf(e.getMessage());
                // Told apart only by the exception text: a message containing "authentication"
                // counts as rejected credentials, anything else as a general error.
                return message.contains("authentication") ? LOGIN_AUTH_FAILED : LOGIN_ERROR;
            } catch (IllegalStateException e) {
                JeLog.e(TAG, "login failed: " + e.getMessage());
                // Closed as well, so the next try starts on a new connection.
                closeConnection();
                return LOGIN_ERROR;
            }
        }
        // Also reached for a connection already authenticated, which skips the login call.
        mStarted = true;
        loadSystemProperties();
        return LOGIN_OK;
    }

    private void loadSystemProperties() {
        mSystemProperties.clear();
        // Waits for the answer with a limit of 5000. No answer, or one of another type, leaves the
        // map empty, and getSystemProperty then returns "" for every key.
        IQ answer = Utils.syncSendIQ(mConnection, new SystemPropertyIQ(), IQ.Type.GET, 5000);
        if (answer instanceof SystemPropertyIQ) {
            mSystemProperties.putAll(((SystemPropertyIQ) answer).getProperties());
        } else {
            JeLog.w(TAG, "no system properties from the server");
        }
    }

    private void closeConnection() {
        if (mConnection != null) {
            // The listener is removed first, so the disconnect below raises no connectionClosed to
            // the screens.
            mConnection.removeConnectionListener(mSmackListener);
            if (mConnection.isConnected()) {
                mConnection.disconnect();
            }
            // Null makes the next login build a new connection.
            mConnection = null;
        }
    }

    /**
     * Logs out and stops background work; called when the service ends. Not synchronized: a login
     * holds the lock while smack waits on the server, and the service must end meanwhile.
     */
    public void destroy() {
        mDestroyed = true;
        if (mLoginThread != null) {
            // Wakes the login thread from its wait so it returns at once.
            mLoginThread.interrupt();
        }
        // Read once because the field may change meanwhile; the field itself is not cleared here.
        final XMPPConnection connection = mConnection;
        if (connection != null && connection.isConnected()) {
            // off the main thread: the disconnect writes to the socket and can wait for the server
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }, "xmpp-disconnect");
            // A daemon thread, so it cannot keep the process alive.
            closer.setDaemon(true);
            closer.start();
        }
    }

    @Override
    public String getXmppUser() throws RemoteException {
        XMPPConnection connection = mConnection;
        String user = connection != null ? connection.getUser() : null;
        if (user != null) {
            return user;
        }
        // With no connection or no user on it, the user saved in preferences is returned.
        return SharePrefUtils.getXMPPUser(mContext);
    }

    @Override
    public String getBareXmppUser() throws RemoteException {
        // Cuts off the resource: "u@s/android" gives "u@s".
        return StringUtils.parseBareAddress(getXmppUser());
    }

    @Override
    public String getServiceName() throws RemoteException {
        if (mConnection != null) {
            return mConnection.getServiceName();
        }
        // Without a connection, the server part of the saved user is used.
        return StringUtils.parseServer(SharePrefUtils.getXMPPUser(mContext));
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return mConnection != null && mConnection.isConnected();
    }

    @Override
    public boolean isAuthentificated() throws RemoteException {
        return mConnection != null && mConnection.isAuthenticated();
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) throws RemoteException {
        // Null and duplicates are ignored, so a screen registering twice is told once.
        if (listener != null && !mConnectionListeners.contains(listener)) {
            mConnectionListeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) throws RemoteException {
        mConnectionListeners.remove(listener);
    }

    @Override
    public void addLoginListener(LoginListener listener) throws RemoteException {
        // Same rule as for connection listeners: each login listener is kept once.
        if (listener != null && !mLoginListeners.contains(listener)) {
            mLoginListeners.add(listener);
        }
    }

    @Override
    public void removeLoginListener(LoginListener listener) throws RemoteException {
        mLoginListeners.remove(listener);
    }

    /**
     * Logs in with the saved account on a thread of its own: tells loginingIn(seconds) before each
     * wait between tries (5 s, doubling up to 60 s), then logined() or authFailed().
     */
    @Override
    public synchronized void startLoginInBackground(int startMode) throws RemoteException {
        JeLog.d(TAG, "startLoginInBackground, startMode: " + startMode);
        // Set even when a login thread already runs; that thread is left to continue, so only one
        // runs at a time.
        mStarted = true;
        if (mLoginThread != null && mLoginThread.isAlive()) {
            return;
        }
        mLoginThread = new Thread("login") {
            @Override
            public void run() {
                // Seconds of the next wait; 0 means no try has failed yet.
                int delay = 0;
                while (!mDestroyed) {
                    // Reads the saved account each round, so a changed account counts from the
                    // next try. login's lock makes this call wait while a login runs on another
                    // thread.
                    int result = login(SharePrefUtils.getUsername(mContext), SharePrefUtils.getPassword(mContext));
                    try {
                        if (result == LOGIN_OK) {
                            for (LoginListener listener : mLoginListeners) {
                                try {
                                    listener.logined();
                                } catch (RemoteException e) {
                                    JeLog.stackTrace(TAG, e);
                                }
                            }
                            return;
                        } else if (result == LOGIN_AUTH_FAILED) {
                            for (LoginListener listener : mLoginListeners) {
                                try {
                                    listener.authFailed();
                                } catch (RemoteException e) {
                                    JeLog.stackTrace(TAG, e);
                                }
                            }
                            return;
                        }
                        // The waits grow as 5, 10, 20, 40, 60, 60 and so on seconds: the wait is
                        // doubled and capped at 60.
                        delay = Math.min(delay == 0 ? 5 : delay * 2, 60);
                        for (LoginListener listener : mLoginListeners) {
                            try {
                                listener.loginingIn(delay);
                            } catch (RemoteException e) {
                                JeLog.stackTrace(TAG, e);
                            }
                        }
                        // destroy's interrupt lands here and ends the thread without a further
                        // try.
                        Thread.sleep(delay * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mLoginThread.start();
    }

    @Override
    public String getSystemProperty(String key) throws RemoteException {
        String value = mSystemProperties.get(key);
        // Missing keys read as an empty string, never null.
        return value == null ? "" : value;
    }

    @Override
    public void getTenement(int type) throws RemoteException {
        JeLog.d(TAG, "getTenement, type: " + type);
    }

    /** Smack's connection events, handed on to the screens' listeners. */
    private class SmackListener implements org.jivesoftware.smack.ConnectionListener {

        @Override
        public void connectionClosed() {
            for (ConnectionListener listener : mConnectionListeners) {
                try {
                    listener.connectionClosed();
                    // Each listener gets both calls; a RemoteException from the first one skips
                    // didDisconnect for that listener only.
                    listener.didDisconnect();
                } catch (RemoteException e) {
                    JeLog.stackTrace(TAG, e);
                }
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // A network error unless the exception carries a stream error.
            int reason = ConnectionListener.REASON_NETWORK_ERROR;
            if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null) {
                String code = ((XMPPException) e).getStreamError().getCode();
                // Smack's code of the stream error, its last element, looked up among the policy
                // conditions.
                int policy = POLICY_CONDITIONS.indexOf(code);
                if ("conflict".equals(code)) {
                    reason = ConnectionListener.REASON_CONFLICT;
                    // conflict is the XMPP stream error sent when another session with the same
                    // resource replaces this one. It is remembered in preferences.
                    SharePrefUtils.saveConflictFlagPreferece(mContext, true);
                } else if (policy >= 0) {
                    // Reasons follow the order of the conditions: "company-deleted" at index 3
                    // gives REASON_PASSWORD_CHANGED + 3, shown with company_deleted_tip.
                    reason = ConnectionListener.REASON_PASSWORD_CHANGED + policy;
                    // ended for good: no reconnection, the next login starts on a new connection
                    mConfig.setReconnectionAllowed(false);
                    closeConnection();
                    savePolicyEnd(reason, policy);
                } else {
                    // Any other stream error code.
                    reason = ConnectionListener.REASON_SERVER_ERROR;
                }
            }
            JeLog.w(TAG, "connection closed on error " + reason + ": " + e.getMessage());
            // Listeners are told only after the flags are stored, so a screen reacting to the
            // reason finds them saved.
            for (ConnectionListener listener : mConnectionListeners) {
                try {
                    listener.connectionClosedOnError(reason);
                    listener.didDisconnect();
                } catch (RemoteException ex) {
                    JeLog.stackTrace(TAG, ex);
                }
            }
        }

        /** What the login screen shows after a session the server ended for an account policy. */
        private void savePolicyEnd(int reason, int policy) {
            SharePrefUtils.savePolicyViolationText(mContext, mContext.getString(POLICY_TEXTS[policy]));
            // A password change and an account deletion each have a flag of their own; the other
            // four conditions share the account exception flag.
            if (reason == ConnectionListener.REASON_PASSWORD_CHANGED) {
                SharePrefUtils.savePasswordBeenModifyFlag(mContext, true);
            } else if (reason == ConnectionListener.REASON_ACCOUNT_DELETED) {
                SharePrefUtils.saveAccDeletedPreferece(mContext, true);
            } else {
                SharePrefUtils.saveAccountExceptionFlag(mContext, true);
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            ReconnectionManager manager = ReconnectionManager.getInstance();
            // The attempt count comes from smack's ReconnectionManager, or is 1 when it has no
            // instance.
            int attempts = manager == null ? 1 : manager.getAttempts();
            for (ConnectionListener listener : mConnectionListeners) {
                try {
                    listener.reconnectingIn(seconds, attempts);
                } catch (RemoteException e) {
                    JeLog.stackTrace(TAG, e);
                }
            }
        }

        @Override
        public void reconnectionSuccessful() {
            for (ConnectionListener listener : mConnectionListeners) {
                try {
                    listener.reconnectionSuccessful();
                } catch (RemoteException e) {
                    JeLog.stackTrace(TAG, e);
                }
            }
        }

        @Override
        public void reconnectionFailed(Exception e) {
            for (ConnectionListener listener : mConnectionListeners) {
                try {
                    listener.reconnectionFailed();
                } catch (RemoteException ex) {
                    JeLog.stackTrace(TAG, ex);
                }
            }
        }
    }
}
