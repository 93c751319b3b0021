/*
 * Checks that a connection dropped by the server is restored by the client's reconnection logic.
 * setUp starts CoreHost and looks up the server addresses. The test then binds, logs in and
 * attaches a connection listener that records each callback as a string. The server then drops the
 * user's connections, and the test waits up to 30 seconds for reconnectionSuccessful before
 * checking the recorded order and the authentication state.
 */
package com.renlelia.qixin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.ConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void lostConnectionComesBackThroughReconnectionManager() throws Exception {
        ICoreService core = mHost.bind();
        // Logs in with a 30-second limit; any other result fails the test before the connection is
        // dropped.
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, mHost.login(core, "lisi", "Lisi2024b", 30));
        // A copy-on-write list, because connection callbacks arrive on connection threads while
        // the test later reads it.
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch back = new CountDownLatch(1);
        IXmppConnection xmpp = core.getXmppConnection();
        xmpp.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosedOnError(int reason) {
                events.add("closedOnError " + reason);
            }

            @Override
            public void reconnectingIn(int seconds, int attempts) {
                events.add("reconnectingIn " + seconds + " " + attempts);
            }

            @Override
            public void reconnectionSuccessful() {
                events.add("reconnected");
                back.countDown();
            }
        });

        // Closes the server side of this user's connections, which the client sees as a connection
        // error.
        mHost.server.dropConnections("lisi");

        assertTrue(back.await(30, TimeUnit.SECONDS));
        // smack 3.2.1's reader and writer may both report the broken connection
        assertEquals("closedOnError 2", events.get(0));
        // The first reconnection attempt is expected after a 0-second delay.
        assertTrue(events.contains("reconnectingIn 0 1"));
        // After reconnecting, the connection is logged in again, not just connected.
        assertTrue(xmpp.isAuthentificated());
    }
}
