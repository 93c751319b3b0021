package com.renlelia.qixin.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The login screen's steps, and waiting on the main looper. */
final class Web {

    private Web() {
    }

    /** Server addresses, then LoginAsyncTask with zhangsan's saved account, as the login screen does. */
    static ICoreService login(CoreHost host) throws Exception {
        final CountDownLatch found = new CountDownLatch(1);
        JeApplication.mServerAddr.request(host.app, new ServerAddr.ResponseListener() {
            @Override
            public void onSussess() {
                found.countDown();
            }

            @Override
            public void onFailure(JeJSONRPCException error) {
            }
        });
        assertTrue(found.await(10, TimeUnit.SECONDS));
        ICoreService core = host.bind();
        SharePrefUtils.saveUserToPreference(host.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(host.app, "Zhang2024a");
        int result = new LoginAsyncTask(host.app).execute(core).get(30, TimeUnit.SECONDS);
        if (result != 3) {
            result = new LoginAsyncTask(host.app).execute(core).get(30, TimeUnit.SECONDS);
        }
        assertEquals(3, result);
        return core;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
