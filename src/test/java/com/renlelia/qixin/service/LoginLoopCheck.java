package com.renlelia.qixin.service;

import android.content.Intent;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.testing.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginLoopCheck {
    @Test
    public void loop() throws Exception {
        CoreHost host = CoreHost.start();
        JeApplication.mServerAddr.mXmppLoginIP = "127.0.0.1";
        JeApplication.mServerAddr.mXmppLoginPort = host.server.xmppPort();
        int bad = 0;
        for (int i = 0; i < 25; i++) {
            final XmppConnection[] xs = new XmppConnection[3];
            final int[] rs = new int[3];
            Thread[] ts = new Thread[3];
            for (int k = 0; k < 3; k++) {
                CoreService s = Robolectric.buildService(CoreService.class).create().get();
                xs[k] = (XmppConnection) ((com.renlelia.qixin.service.aidl.ICoreService) s.onBind(new Intent())).getXmppConnection();
                final int kk = k;
                ts[k] = new Thread() { public void run() { rs[kk] = xs[kk].login(kk == 0 ? "zhangsan" : kk == 1 ? "lisi" : "wangwu", kk == 0 ? "Zhang2024a" : kk == 1 ? "Lisi2024b" : "12345678"); } };
                ts[k].start();
            }
            for (int k = 0; k < 3; k++) { ts[k].join(); if (rs[k] != 0) { bad++; System.out.println("LOOPCHECK fail " + i + "/" + k + " -> " + rs[k]); } xs[k].destroy(); }
        }
        System.out.println("LOOPCHECK bad=" + bad);
        host.stop();
    }
}
