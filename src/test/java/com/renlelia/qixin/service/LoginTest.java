package com.renlelia.qixin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.LoginListener;
import com.renlelia.qixin.utils.SharePrefUtils;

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
    public void logsInWithNameAndPassword() throws Exception {
        ICoreService core = mHost.bind();

        int result = mHost.login(core, "zhangsan", "Zhang2024a", 30);

        IXmppConnection xmpp = core.getXmppConnection();
        assertEquals(3, result);
        assertTrue(xmpp.isConnected());
        assertTrue(xmpp.isAuthentificated());
        assertTrue(core.isStarted());
        assertEquals("zhangsan@127.0.0.1", xmpp.getBareXmppUser());
        assertEquals("oauth-zhangsan", xmpp.getSystemProperty("client.oauth.userIdentify"));
        assertNotNull(UserDataProvider.getHelperInstance(mHost.app).getWritableDatabase());
    }

    @Test
    public void wrongPasswordEndsInAuthFailed() throws Exception {
        SharePrefUtils.saveUserToPreference(mHost.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(mHost.app, "wrong-password1");
        ICoreService core = mHost.bind();
        final CountDownLatch authFailed = new CountDownLatch(1);
        core.getXmppConnection().addLoginListener(new LoginListener() {
            @Override
            public void authFailed() {
                authFailed.countDown();
            }
        });

        core.getXmppConnection().startLoginInBackground(12);

        assertTrue(authFailed.await(30, TimeUnit.SECONDS));
        assertTrue(!core.getXmppConnection().isAuthentificated());
    }

    @Test
    public void wrongPasswordOnTheLoginScreenIsResult1WithProgress5() throws Exception {
        SharePrefUtils.saveUserToPreference(mHost.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(mHost.app, "wrong-password1");
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        LoginAsyncTask task = new LoginAsyncTask(mHost.app) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.add(values[0]);
            }
        };

        int result = task.execute(mHost.bind()).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result);
        assertTrue(progress.contains(5));
    }

    @Test
    public void lostConnectionComesBackThroughReconnectionManager() throws Exception {
        ICoreService core = mHost.bind();
        assertEquals(3, mHost.login(core, "lisi", "Lisi2024b", 30));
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

        mHost.server.dropConnections("lisi");

        assertTrue(back.await(30, TimeUnit.SECONDS));
        assertEquals("closedOnError 2", events.get(0));
        assertEquals("reconnectingIn 0 1", events.get(1));
        assertTrue(xmpp.isAuthentificated());
    }
}
