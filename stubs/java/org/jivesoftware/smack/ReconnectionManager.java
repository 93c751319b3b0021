/*
 * Stand-in for org.jivesoftware.smack.ReconnectionManager of smack 3.2.1: the app was built
 * against a modified smack whose manager also offers getInstance(), getReconnectThread(),
 * isThreadAlive(), a public reconnect() and testThread(). Like the jar's class it is loaded at
 * smack's start (smack-config.xml startupClasses), attaches itself to every new connection and,
 * when a connection closes on error, reconnects after a count-down, telling the connection's
 * listeners reconnectingIn(seconds left) after each second of it and reconnectionFailed(e) after a failed try.
 * No reconnection after a "conflict" stream error. The first try comes after 1 s; then 10 s up to the 7th try, 60 s up to the 13th, 300 s later.
 */
package org.jivesoftware.smack;

public class ReconnectionManager implements ConnectionListener {

    /** The manager of the most recently created connection (the app holds one at a time). */
    private static volatile ReconnectionManager sInstance;

    private final Connection connection;
    private Thread reconnectionThread;
    private volatile int attempts;
    private volatile String lastError = "";

    /** True once the connection was closed on purpose: no more reconnecting. */
    boolean done = false;

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                connection.addConnectionListener(new ReconnectionManager(connection));
            }
        });
    }

    private ReconnectionManager(Connection connection) {
        this.connection = connection;
        sInstance = this;
    }

    public static ReconnectionManager getInstance() {
        return sInstance;
    }

    /** The thread of the last reconnection run, null if none was started. */
    public Thread getReconnectThread() {
        return reconnectionThread;
    }

    public boolean isThreadAlive() {
        return reconnectionThread != null && reconnectionThread.isAlive();
    }

    /** Number of the try counted down to or made last in the current run (1 for the first). */
    public int getAttempts() {
        return attempts;
    }

    /** One line about the reconnection thread, for the diagnostics screen. */
    public String testThread() {
        return "thread=" + (reconnectionThread == null ? "null" : reconnectionThread.getName())
                + ", alive=" + isThreadAlive() + ", attempts=" + attempts + ", done=" + done
                + ", connected=" + connection.isConnected() + ", lastError=" + lastError;
    }

    private boolean isReconnectionAllowed() {
        return !done && !connection.isConnected() && connection.isReconnectionAllowed();
    }

    private int timeDelay(int attempt) {
        if (attempt <= 1) {
            return 1;
        } else if (attempt <= 7) {
            return 10;
        } else if (attempt <= 13) {
            return 60;
        }
        return 300;
    }

    /** Starts a reconnection run unless one is running or the connection may not reconnect. */
    public synchronized void reconnect() {
        done = false;
        if (isReconnectionAllowed() && !isThreadAlive()) {
            attempts = 0;
            reconnectionThread = new Thread() {
                @Override
                public void run() {
                    while (isReconnectionAllowed()) {
                        attempts++;
                        int remainingSeconds = timeDelay(attempts);
                        while (isReconnectionAllowed() && remainingSeconds > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            remainingSeconds--;
                            notifyAttemptToReconnectIn(remainingSeconds);
                        }
                        try {
                            if (isReconnectionAllowed()) {
                                connection.connect();
                            }
                        } catch (XMPPException e) {
                            notifyReconnectionFailed(e);
                        }
                    }
                }
            };
            reconnectionThread.setName("Smack Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    protected void notifyReconnectionFailed(Exception exception) {
        lastError = String.valueOf(exception.getMessage());
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.connectionListeners) {
                listener.reconnectionFailed(exception);
            }
        }
    }

    protected void notifyAttemptToReconnectIn(int seconds) {
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.connectionListeners) {
                listener.reconnectingIn(seconds);
            }
        }
    }

    public void connectionClosed() {
        done = true;
    }

    public void connectionClosedOnError(Exception e) {
        done = false;
        lastError = String.valueOf(e.getMessage());
        if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
                && "conflict".equals(((XMPPException) e).getStreamError().getCode())) {
            // logged in elsewhere with the same resource: reconnecting would throw the other out
            return;
        }
        if (isReconnectionAllowed()) {
            reconnect();
        }
    }

    public void reconnectingIn(int seconds) {
    }

    public void reconnectionFailed(Exception e) {
    }

    public void reconnectionSuccessful() {
    }
}
