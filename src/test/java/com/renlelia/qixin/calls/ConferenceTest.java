/*
 * Runs a three-member conference chaired by A, with B and an outside number, through two Party
 * services and the PBX module. Listeners on A collect member status notices into mNotices and
 * conference-over ids into mOver, and answer A's own leg. B's leg is answered from the activity
 * intent the service starts. The test waits for each member to reach status 3, mutes B, removes
 * the outside number and ends the conference. It then checks the stored conference, its members
 * and its call-log row.
 */
package com.renlelia.qixin.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;

import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.UserDataMeta.ConverseLogTable;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.ConferenceCallListener;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A conference of A (chairman) with B and an outside number, through CoreService and the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    private static final String OUTSIDE = "02012345678";

    private CoreHost mHost;
    private Party mA;
    private Party mB;
    /**
     * Service threads add notices while await iterates over the list on the test thread, hence a
     * copy-on-write list.
     */
    private final List<ConfMemberInfo> mNotices = new CopyOnWriteArrayList<ConfMemberInfo>();
    /**
     * A blocking queue lets the test wait up to ten seconds for the conference-over id.
     */
    private final BlockingQueue<String> mOver = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        Party.findServer(mHost);
        mA = new Party(mHost, "zhangsan", "Zhang2024a", "8001");
        mB = new Party(mHost, "lisi", "Lisi2024b", "8002");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * A member with an empty jid is an outside number and gets an empty sip field. App users get
     * their number as sip.
     */
    private static ConfMemberInfo member(String name, String jid, String number) {
        ConfMemberInfo info = new ConfMemberInfo(name, jid, number, Vcard.PHONE_TYPE_SIP);
        info.setSip(jid.isEmpty() ? "" : number);
        return info;
    }

    /** Waits for a member notice of this number that matches (notices come in any order); returns it. */
    private ConfMemberInfo await(String number, int status, int role) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. Notices are never removed, so an
        // earlier matching notice also satisfies a later wait. A role of -1 matches any role.
        for (int i = 0; i < 200; i++) {
            for (ConfMemberInfo info : mNotices) {
                if (info.getPhone().getPhoneNum().equals(number) && info.getStatus() == status
                        && (role < 0 || info.getRole() == role)) {
                    return info;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no status " + status + " for " + number);
    }

    /**
     * Searches the party's conference list linearly for the given serial.
     */
    private boolean listed(Party party, String serial) throws RemoteException {
        for (Conference c : party.conf.getConfList()) {
            if (c.getConfSerial().equals(serial)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void conferenceCallsMembersMutesRemovesAndEndsWithARecord() throws Exception {
        mA.conf.addConferenceListener(new ConferenceListener() {
            @Override
            public void onConfMemberStatusNty(ConfMemberInfo info, String confSerial, String onLine) {
                mNotices.add(info);
            }
        });
        mA.conf.addConferenceOverListener(new ConferenceOverListener() {
            @Override
            public void onConferenceOverNotify(ConferenceProperty property) {
                mOver.add(property.getConfId());
            }
        });
        // the chairman's screen answers its own leg (ConfOperationActivity, message 301)
        mA.sip.addConferenceCallListener(new ConferenceCallListener() {
            @Override
            public void onConferenceCall(int cid, int memberId) throws RemoteException {
                mA.sip.answerCall(cid);
            }
        });
        // The manager keeps and reuses its member list, so it is cleared before the chairman, B
        // and the outside number are added.
        mA.conf.clearMembersList();
        mA.conf.getMembersList().add(member("张三", "zhangsan@127.0.0.1", "8001"));
        mA.conf.getMembersList().add(member("李四", "lisi@127.0.0.1", "8002"));
        mA.conf.getMembersList().add(member("外线", "", OUTSIDE));
        ConferenceProperty property = new ConferenceProperty();
        property.setConfTitle("张三的会议");
        property.setChairMan("zhangsan@127.0.0.1");
        property.setListMemberInfo(mA.conf.getMembersList());
        // The count matches the three members added above.
        property.setMemberCount(3);
        mA.sip.setBeginConf(true);
        mA.conf.makeConference(property);
        // Both values are read after makeConference returns. The serial identifies the conference
        // in the list, delete and finish calls. The id appears in the over notice, the stored
        // conference and the call-log row.
        String serial = mA.conf.getConfSN();
        String confId = mA.conf.getConfId();
        assertFalse(serial.isEmpty());

        // B is invited: the service opens the conference screen in its incoming view, which answers
        Intent intent = null;
        // Polls up to 100 times at 50 ms for B's invitation. A view_flag of 4 and a parcelled
        // Conference with the same serial identify it, and its cid extra is the leg B answers.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(mHost.app).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(4, intent.getIntExtra("view_flag", -1));
        assertEquals(serial, ((Conference) intent.getParcelableExtra("conference")).getConfSerial());
        assertTrue(mB.sip.answerCall(intent.getIntExtra("cid", -1)));

        // Every member must reach status 3. The chairman must also have role 2, while B and the
        // outside number may have any role.
        await("8001", 3, 2);
        ConfMemberInfo b = await("8002", 3, -1);
        await(OUTSIDE, 3, -1);
        assertTrue(listed(mA, serial));
        assertTrue(listed(mB, serial));
        // Call type 1 on A's current call marks it as a conference, against 0 for a two-party
        // call.
        assertEquals(1, mA.sip.getCurrentCall().getCallType());

        // disableSpeak uses the member id taken from B's notice. After it, B is expected at status
        // 3 with role 0.
        assertTrue(mA.conf.disableSpeak(b.getMemberId(), "李四"));
        await("8002", 3, 0);
        // Only the Participator's number is filled in. The outside member then reaches status 5.
        mA.conf.delMemberNumber(serial, Collections.singletonList(new Participator("", OUTSIDE, "外线", "", "")));
        await(OUTSIDE, 5, -1);

        // Each party's event queue still holds the connected event from joining, so it is expected
        // before end and finish.
        assertTrue(mA.conf.finishConference(serial));
        mA.expect("connected", "end", "finish");
        mB.expect("connected", "end", "finish");
        // The over notice carries the conference id, not the serial.
        assertEquals(confId, mOver.poll(10, TimeUnit.SECONDS));
        assertFalse(listed(mA, serial));
        // The ended conference drops out of A's list but stays stored with its three members. It
        // also leaves one call-log row with call_type 0, data_type 1 and the conference id as
        // call_id.
        assertNotNull(ConferenceHelper.getHelperInstance(mHost.app).getConference(mHost.app, confId));
        assertEquals(3, ConferenceHelper.getHelperInstance(mHost.app).getConfMemberInfo(mHost.app, serial).size());
        Cursor c = mHost.app.getContentResolver().query(ConverseLogTable.CONTENT_URI, null,
                "call_type=? and data_type=? and call_id=?", new String[] {"0", "1", confId}, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
