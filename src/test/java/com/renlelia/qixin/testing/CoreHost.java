package com.renlelia.qixin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.service.XmppConnection;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Does in a Robolectric test what Android and the company server do for the app: starts the
 * server stand-in, points the app's server settings at it, and hosts CoreService (created on
 * bindService for its component, listed as running).
 * <pre>
 *   CoreHost host = CoreHost.start();          // stand-in up, settings point at it, CoreService hosted
 *   ICoreService core = host.bind();           // what a screen's bindService hands back
 *   ...
 *   host.stop();                               // in @After
 * </pre>
 */
public class CoreHost {

    public static final ComponentName CORE_SERVICE = new ComponentName("com.gdunicom.woqi",
            "com.renlelia.qixin.CoreService");

    public final StubServer server;
    public final Application app;
    private ServiceController<CoreService> mController;
    private final List<ServiceController<CoreService>> mOthers = new ArrayList<ServiceController<CoreService>>();

    private CoreHost(StubServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Stand-in server started, settings pointed at it, CoreService hosted; the SD card mounted, as on a phone. */
    public static CoreHost start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CoreHost host = new CoreHost(new StubServer().start());
        host.pointSettingsAtServer();
        host.hostCoreService();
        return host;
    }

    /** As ServerSettingActivity saves them: outer address 127.0.0.1, no inner one, the stand-in's ports. */
    public void pointSettingsAtServer() {
        SharePrefUtils.saveSrvToPreference(app, "", server.host(), server.xmppPort());
        app.getSharedPreferences(SharePrefUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(SharePrefUtils.KEY_HTTPS_OUT_PORT, server.httpsPort())
                .putInt(SharePrefUtils.KEY_HTTPS_IN_PORT, server.httpsPort()).commit();
    }

    /** Creates CoreService, answers bindService for its component with its binder, lists it as running. */
    public CoreService hostCoreService() {
        mController = Robolectric.buildService(CoreService.class).create();
        CoreService service = mController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(CORE_SERVICE, service.onBind(new Intent()));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app.getPackageName(), CoreService.class.getName());
        info.started = true;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
        return service;
    }

    public CoreService service() {
        return mController.get();
    }

    /** Binds CoreService as the screens do and returns its ICoreService. */
    public ICoreService bind() {
        final ICoreService[] core = new ICoreService[1];
        Intent intent = new Intent().setComponent(CORE_SERVICE);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                core[0] = ICoreService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return core[0];
    }

    /** What the login screen does first: asks the stand-in for the server addresses; fails after 10 s. */
    public void findServer() throws Exception {
        final CountDownLatch found = new CountDownLatch(1);
        JeApplication.mServerAddr.request(app, new ServerAddr.ResponseListener() {
            @Override
            public void onSussess() {
                found.countDown();
            }

            @Override
            public void onFailure(JeJSONRPCException error) {
            }
        });
        assertTrue(found.await(10, TimeUnit.SECONDS));
    }

    /** Saves the account as the login screen does, runs LoginAsyncTask once; its result (RESULT_SUCCESS = logged in). */
    public int login(ICoreService core, String user, String password, int seconds) throws Exception {
        SharePrefUtils.saveUserToPreference(app, user);
        SharePrefUtils.savePswdToPreference(app, password);
        return new LoginAsyncTask(app).execute(core).get(seconds, TimeUnit.SECONDS);
    }

    /** login (30 s); fails unless logged in. */
    public void login(ICoreService core, String user, String password) throws Exception {
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, login(core, user, password, 30));
    }

    /** Another user, logged in with a CoreService of its own (ended by stop). */
    public CoreService other(String user, String password) throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        mOthers.add(controller);
        XmppConnection xmpp = (XmppConnection) ICoreService.Stub.asInterface(controller.get().onBind(new Intent()))
                .getXmppConnection();
        assertEquals(XmppConnection.LOGIN_OK, xmpp.login(user, password));
        return controller.get();
    }

    /** Ends the other users' and this CoreService, the stand-in and the user database. */
    public void stop() {
        for (ServiceController<CoreService> other : mOthers) {
            other.destroy();
        }
        if (mController != null) {
            mController.destroy();
        }
        server.stop();
        String db = PrefUtils.getDatabaseNameFromPreferece(app);
        UserDataProvider.deleteDatabase(app, db + "_dyqx.db");
    }
}
