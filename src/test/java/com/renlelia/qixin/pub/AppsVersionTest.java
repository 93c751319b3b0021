/*
 * Checks app list storage, version checks and server settings through a CoreService bound to the
 * test server. setUp starts CoreHost, looks up the server addresses, binds ICoreService, registers
 * an app-update listener and then logs in. Because the listener is registered before login, the
 * app list loaded during login is already recorded as a "list" event. Each test then reads what
 * the client stored, through AppHelper or SharePrefUtils, changes the server's data, and triggers
 * the client again.
 */
package com.renlelia.qixin.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.service.AppAgent;
import com.renlelia.qixin.service.AppManager;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.AppUpdateListener;
import com.renlelia.qixin.ui.listener.VersionListener;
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

import stubserver.pub.AppModule;

/** Apps, versions and server settings through CoreService against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppsVersionTest {

    private CoreHost mHost;
    private ICoreService mCore;
    /**
     * A copy-on-write list, because listener callbacks may arrive on service threads while the
     * test reads the list; its toString gives strings such as "[list, read attendance]" for the
     * assertions.
     */
    private final List<String> mAppEvents = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        mCore = mHost.bind();
        // Registered before login so that the app list delivered during login raises exactly one
        // "list" event, which the first test expects.
        mCore.getAppManager().addAppUpdateListener(new AppUpdateListener() {
            @Override
            public void onAppListUpdate() {
                mAppEvents.add("list");
            }

            @Override
            public void onAppNewStateChange(String appId) {
                mAppEvents.add("read " + appId);
            }
        });
        // Login runs once with a 60-second limit; any result other than RESULT_SUCCESS fails setup
        // before a test runs.
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, mHost.login(mCore, "zhangsan", "Zhang2024a", 60));
    }

    @After
    public void tearDown() {
        // Destroys the service, stops the server and deletes the user database, so each test
        // starts from fresh stored state.
        mHost.stop();
    }

    @Test
    public void appsAreStoredAndReadingOneClearsItsNewFlag() throws Exception {
        AppHelper apps = AppHelper.getHelperInstance(mHost.app);
        List<AppAgent> stored = apps.getApps();
        // The server lists two apps; index 0 is checked by name and index 1 by url, so the stored
        // order follows the server's list.
        assertEquals(2, stored.size());
        assertEquals("考勤", stored.get(0).getName());
        assertEquals("broadcast", stored.get(1).getUrl());
        assertTrue(apps.isNew("attendance"));
        // Only the login's list load has fired so far; no read event has been raised yet.
        assertEquals("[list]", mAppEvents.toString());

        // Marks the one app read; this clears its new flag and notifies listeners with its id.
        mCore.getAppManager().readApps("attendance");

        assertFalse(apps.isNew("attendance"));
        // Reading one app leaves every other app's new flag in place.
        assertTrue(apps.isNew("t1"));
        assertEquals("[list, read attendance]", mAppEvents.toString());
    }

    @Test
    public void aReloadKeepsReadFlagsAndDropsAppsTheServerNoLongerLists() throws Exception {
        mCore.getAppManager().readApps("attendance");
        // Removes the second app from the server's list, so the next load returns one app.
        mHost.server.data().getJSONArray("apps").remove(1);

        // Cast to the concrete AppManager to call loadApps directly; true means the reload
        // succeeded.
        assertTrue(((AppManager) mCore.getAppManager()).loadApps());

        AppHelper apps = AppHelper.getHelperInstance(mHost.app);
        assertEquals(1, apps.getApps().size());
        // The read flag set before the reload survives even though the app list was rewritten.
        assertFalse(apps.isNew("attendance"));
    }

    @Test
    public void checkVersionTellsWhetherTheServerHasANewerOne() throws Exception {
        Version same = mCore.getVersionManager().checkVersion();
        assertEquals("1.0.0", same.getVersionStr());
        // The server still reports the installed version, so no new-version flag is saved.
        assertFalse(SharePrefUtils.hasNewVersion(mHost.app));

        // Raising the server's version makes the next check report it and save it as the new
        // version in preferences.
        mHost.server.data().getJSONObject("installation").put("version", "1.2.0");
        Version newer = mCore.getVersionManager().checkVersion();

        assertEquals("1.2.0", newer.getVersionStr());
        assertEquals("修复已知问题", newer.getUpdateItems().get(0));
        assertTrue(SharePrefUtils.hasNewVersion(mHost.app));
        assertEquals("1.2.0", SharePrefUtils.getNewVersion(mHost.app));
    }

    @Test
    public void versionPushReachesTheListener() throws Exception {
        // A one-element array lets the anonymous listener hand the pushed Version back, and the
        // latch releases the test after the single callback.
        final Version[] pushed = new Version[1];
        final CountDownLatch heard = new CountDownLatch(1);
        mCore.getVersionManager().addVersionListener(new VersionListener() {
            @Override
            public void onVersionUpdate(Version version) {
                pushed[0] = version;
                heard.countDown();
            }
        });
        // extControl "force" is expected to come back as the update type of the pushed version.
        mHost.server.data().getJSONObject("installation").put("version", "2.0.0").put("extControl", "force");

        AppModule.of(mHost.server).pushVersion("zhangsan");

        // The push arrives asynchronously; this waits up to 10 seconds before the fields are read.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        assertEquals("2.0.0", pushed[0].getVersionStr());
        assertEquals("force", pushed[0].getUpdateType());
        assertTrue(SharePrefUtils.hasNewVersion(mHost.app));
    }

    @Test
    public void serverSettingsReachTheirReaders() throws Exception {
        // Setting values are expected as paths under the server's HTTP URL, for example http +
        // "/help.html".
        String http = mHost.server.httpUrl();
        assertEquals(http + "/help.html",
                mCore.getSystemPropertyManager().getExternalUrl("ext.help.page", "systemHelpPage"));
        assertEquals(http + "/resetPwd.html", SharePrefUtils.getGeneralConfig(mHost.app, "client.resetPwd.url"));
        assertEquals("true", SharePrefUtils.getGeneralConfig(mHost.app, "client.retrieve.pwd.enabled"));
    }
}
