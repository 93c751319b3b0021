package com.renlelia.qixin.calls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.SipPhoneListener;


import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.pbx.Pbx;
import stubserver.pbx.PbxModule;

/**
 * One logged-in user with its own CoreService (two can run in one Robolectric process; CoreHost.stop ends it): logs in,
 * registers the SIP account, and records the phone events in order ("out", "ringing",
 * "connected", "end", "finish", "incoming", "terminated:role", "unavailable", "rejected", "else").
 */
public class Party {

    public final ICoreService core;
    public final ISipPhoneManager sip;
    public final IConferenceManager conf;
    public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    public volatile int cid = -1;
    volatile long callLogId = -1;

    public Party(CoreHost host, String user, String password, String sipAccount) throws Exception {
        core = ICoreService.Stub.asInterface(host.other(user, password).onBind(new Intent()));
        sip = core.getSipPhoneManager();
        conf = core.getConferenceManager();
        sip.addPhoneListener(new SipPhoneListener() {
            @Override
            public void onIncomingCall(int id) {
                cid = id;
                events.add("incoming");
            }

            @Override
            public void onCallOut(int id) {
                cid = id;
                events.add("out");
            }

            @Override
            public void onCalleeRinging(int id) {
                events.add("ringing");
            }

            @Override
            public void onCallerRequestTerminated(int id, int role) {
                events.add("terminated:" + role);
            }

            @Override
            public void onCalleeTemporarilyUnavailable(int id) {
                events.add("unavailable");
            }

            @Override
            public void onCalleeRejected(int id) {
                events.add("rejected");
            }

            @Override
            public void onCallConnected(int id, long logId) {
                cid = id;
                callLogId = logId;
                events.add("connected");
            }

            @Override
            public void onCallEnd(int id) {
                events.add("end");
            }

            @Override
            public void onCallDisconnElse(int id) {
                events.add("else");
            }

            @Override
            public void onCallFinish() {
                events.add("finish");
            }
        });
        sip.init("");
        Pbx pbx = PbxModule.pbx(host.server);
        for (int i = 0; i < 100 && !pbx.isRegistered(sipAccount); i++) {
            Thread.sleep(50);
        }
        assertTrue(user + " registered", pbx.isRegistered(sipAccount));
    }

    /**
     * The app asks the stand-in for its addresses, as the login screen does first, and opens the
     * user database (one per process: both parties' call logs go into it).
     */
    public static void findServer(CoreHost host) throws Exception {
        assertTrue(UserDataProvider.createUserDB(host.app, "zhangsan", "zhangsan"));
        host.findServer();
    }

    /** Waits for the next events, which must be these, in this order. */
    public void expect(String... wanted) throws InterruptedException {
        for (String w : wanted) {
            String got = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("waiting for " + w, got);
            if (!w.equals(got)) {
                fail("expected " + w + " but got " + got);
            }
        }
    }
}
