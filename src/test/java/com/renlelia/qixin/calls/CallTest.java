/*
 * Tests two-party calls and outside calls between two Party objects, each a logged-in user with
 * its own CoreService in one process, against the PBX module. Each test places calls through
 * ISipPhoneManager and uses expect to check the exact order of phone events each party recorded.
 * It also checks the DTMF log and minutes kept by the PBX, and the rows written to the shared
 * ConverseLogTable. setUp must open the user database and fetch the server addresses before either
 * party logs in. tearDown stops the host.
 */
package com.renlelia.qixin.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.renlelia.qixin.pjsip.PJSIP_ROLE;
import com.renlelia.qixin.providers.UserDataMeta.ConverseLogTable;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.testing.CoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.pbx.PbxModule;

/** Calls between two logged-in users and to outside numbers, through CoreService and the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private CoreHost mHost;
    private Party mA;
    private Party mB;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        // Runs before either Party is built, because both constructors need the server addresses
        // and the user database opened here.
        Party.findServer(mHost);
        mA = new Party(mHost, "zhangsan", "Zhang2024a", "8001");
        mB = new Party(mHost, "lisi", "Lisi2024b", "8002");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The call-log rows of this number: {call_type, call_duration, starttime}. */
    private String[] logRow(String number) {
        // Sorts newest first (_id DESC), so after several calls to one number the latest row is
        // read. Returns null when the number has no row, which the delete test relies on.
        Cursor c = mHost.app.getContentResolver().query(ConverseLogTable.CONTENT_URI,
                new String[] {"call_type", "call_duration", "starttime"}, "call_num=?", new String[] {number}, "_id DESC");
        try {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            c.close();
        }
    }

    /** The answer intent the service starts for an incoming call; answers it as InCallActivity does. */
    private void answerAsScreen(Party callee) throws Exception {
        // The incoming call shows up as an activity start recorded by Robolectric. Its extras
        // carry the caller's number and the call id (mcid) that answerCall needs.
        Intent intent = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals("answer_call_action", intent.getAction());
        assertEquals("8001", intent.getStringExtra("answercall"));
        assertTrue(callee.sip.answerCall(intent.getIntExtra("mcid", -1)));
    }

    @Test
    public void userCallsUserSendsDtmfAndBothLogTheCall() throws Exception {
        assertTrue(mA.sip.makeCall("8002", "李四", null, "lisi@127.0.0.1", "8002"));
        mA.expect("out", "ringing");
        mB.expect("incoming");
        assertTrue(mB.sip.isCalling());
        answerAsScreen(mB);
        mA.expect("connected");
        mB.expect("connected");
        // Call type 0 marks a two-party call; the conference test expects 1 for a conference.
        assertEquals(0, mA.sip.getCurrentCall().getCallType());

        mA.sip.sendDtmf(mA.cid, "5");
        // The pause gives the PBX time to record the tone, which it logs as "cid:digit".
        Thread.sleep(300);
        assertTrue(PbxModule.pbx(mHost.server).dtmfLog().contains(mA.cid + ":5"));

        assertTrue(mB.sip.hangupCall(mB.cid));
        mB.expect("end", "finish");
        mA.expect("end", "finish");
        assertFalse(mA.sip.isCalling());
        String[] out = logRow("8002");
        String[] in = logRow("8001");
        // Both rows are in one database: type 1 is the caller's row for 8002 and type 3 the
        // callee's row for 8001. Both durations must be at least 300, after the 300 ms pause while
        // connected.
        assertEquals("1", out[0]);
        assertEquals("3", in[0]);
        assertTrue(Long.parseLong(out[1]) >= 300 && Long.parseLong(in[1]) >= 300);
    }

    @Test
    public void outsideNumberConnectsRejectedCallEndsAndLogRowDeletes() throws Exception {
        assertTrue(mA.sip.makeCall("13912345678", "", null, "", "13912345678"));
        // The PBX connects an outside number on its own, with no second party answering.
        mA.expect("out", "ringing", "connected");
        assertTrue(mA.sip.hangupCall(mA.cid));
        mA.expect("end", "finish");

        assertTrue(mA.sip.makeCall("8002", "李四", null, "lisi@127.0.0.1", "8002"));
        mA.expect("out", "ringing");
        mB.expect("incoming");
        // B hanging up while still ringing counts as a rejection for A, while B itself sees end
        // and then finish.
        assertTrue(mB.sip.hangupCall(mB.cid));
        mA.expect("rejected", "finish");
        mB.expect("end", "finish");

        String[] row = logRow("13912345678");
        // deleteCallLog takes the row's starttime (column 2) as its key, not the row id.
        mA.sip.deleteCallLog(row[2]);
        assertEquals(null, logRow("13912345678"));
    }

    @Test
    public void callerGivingUpIsAMissedCallForTheCallee() throws Exception {
        assertTrue(mA.sip.makeCall("8002", "李四", null, "lisi@127.0.0.1", "8002"));
        mA.expect("out", "ringing");
        mB.expect("incoming");
        assertTrue(mA.sip.hangupCall(mA.cid));
        mA.expect("end", "finish");
        // The callee gets terminated with the UAS role ordinal. Its row for the caller is type 4,
        // a missed call.
        mB.expect("terminated:" + PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal(), "finish");
        assertEquals("4", logRow("8001")[0]);
    }

    @Test
    public void userNotLoggedInIsUnavailable() throws Exception {
        assertTrue(mA.sip.makeCall("8003", "王五", null, "wangwu@127.0.0.1", "8003"));
        // Calling a number whose user has no registered account gives unavailable and then finish,
        // and leaves no call in progress.
        mA.expect("out", "unavailable", "finish");
        assertFalse(mA.sip.isCalling());
    }

    @Test
    public void minutesComeFromTheServerAndNoneRefusesAnOutsideCall() throws Exception {
        // checkAvailMinute asks the server for the remaining minutes. One connected outside call
        // lowers the local minutes from 100 to 99.
        CallTimeLimit limit = mA.conf.checkAvailMinute();
        assertTrue(limit.isLocalCallEnable());
        assertEquals(100, limit.getLocalCallMin());
        assertTrue(mA.sip.makeCall("88886666", "", null, "", "88886666"));
        mA.expect("out", "ringing", "connected");
        assertTrue(mA.sip.hangupCall(mA.cid));
        mA.expect("end", "finish");
        assertEquals(99, mA.conf.checkAvailMinute().getLocalCallMin());

        // With every minute count set to zero, an outside call ends with "else" right after "out".
        // A call to another user still rings.
        PbxModule.pbx(mHost.server).setMinutes("zhangsan", 0, 0, 0);
        assertEquals(0, mA.conf.checkAvailMinute().getLocalCallMin());
        assertTrue(mA.sip.makeCall("88886666", "", null, "", "88886666"));
        mA.expect("out", "else", "finish");
        assertTrue(mA.sip.makeCall("8002", "李四", null, "lisi@127.0.0.1", "8002"));
        mA.expect("out", "ringing");
    }
}
