package com.renlelia.qixin.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The login screen's steps: server addresses asked, then LoginAsyncTask with the saved account. */
final class Login {

    private Login() {
    }

    static void findServer(CoreHost host) throws Exception {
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
    }

    static void as(CoreHost host, ICoreService core, String user, String password) throws Exception {
        SharePrefUtils.saveUserToPreference(host.app, user);
        SharePrefUtils.savePswdToPreference(host.app, password);
        int result = new LoginAsyncTask(host.app).execute(core).get(30, TimeUnit.SECONDS);
        if (result != 3) {
            // the stand-in's STARTTLS restart sometimes trips smack's parser: the screen's retry
            result = new LoginAsyncTask(host.app).execute(core).get(30, TimeUnit.SECONDS);
        }
        assertEquals(3, result);
    }
}
