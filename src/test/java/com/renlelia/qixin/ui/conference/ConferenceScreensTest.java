/*
 * Covers zhangsan's conference flows: starting a conference from the main screen's picker,
 * chairman actions on member tiles, leaving and resuming, the history record, restarting,
 * recovering after the connection drops, and the tab marker for a missed conference call.
 * pickAndConfirm and startConference chain into a running conference with lisi, and most tests
 * build on it. mConf holds the controller of the latest conference screen so that new intents can
 * be delivered to it or it can be destroyed. Tiles and rows are compared as texts, matched by name
 * prefix and state suffix.
 */
package com.renlelia.qixin.ui.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.fragment.ConferenceFragment;
import com.renlelia.qixin.ui.calls.CallScreens;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Starting a conference from the main screen, the conference screen and the conference tab. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceScreensTest {

    private CallScreens mS;
    /**
     * Controller of the conference screen currently in use; it is replaced whenever a screen is
     * rebuilt from a started intent.
     */
    private ActivityController<ConfOperationActivity> mConf;

    @After
    public void tearDown() {
        mS.stop();
    }

    /** "+" popup, conference item (what its click runs), pick lisi and wangwu; the confirm screen. */
    private ConfOperationActivity pickAndConfirm() throws Exception {
        // Calling onConfSelected directly runs the conference item's click handler.
        mS.main.onConfSelected();
        PickMemberActivity pick = Robolectric.buildActivity(PickMemberActivity.class,
                mS.started(PickMemberActivity.class)).setup().get();
        CallScreens.idle();
        AdapterView<?> list = (AdapterView<?>) pick.findViewById(R.id.pick_member_list);
        // Members are chosen by their visible names.
        CallScreens.tap(list, "李四");
        CallScreens.tap(list, "王五");
        pick.findViewById(R.id.pick_member_done).performClick();
        // The done click started the confirm screen; its controller is kept in mConf for later
        // newIntent and destroy calls.
        mConf = Robolectric.buildActivity(ConfOperationActivity.class, mS.started(ConfOperationActivity.class)).setup();
        ConfOperationActivity conf = mConf.get();
        CallScreens.idle();
        return conf;
    }

    /** A tile's text in the conference screen's grid ("" when it is not there). */
    private static String tile(ConfOperationActivity conf, String name) {
        // Returns the first tile whose text starts with name + "/", for example "李四/手机入会" for 李四;
        // the slash stops a name from matching a longer name.
        for (String t : CallScreens.items((GridView) conf.findViewById(R.id.conf_ctrl_gridview))) {
            if (t.startsWith(name + "/")) {
                return t;
            }
        }
        return "";
    }

    private void untilTile(final ConfOperationActivity conf, final String name, final String text) throws Exception {
        try {
            mS.until(new Callable<Boolean>() {
                public Boolean call() {
                    // The control grid only appears after the conference has begun in the same
                    // activity, so a null lookup keeps the condition false.
                    return conf.findViewById(R.id.conf_ctrl_gridview) != null && tile(conf, name).endsWith(text);
                }
            });
        } catch (AssertionError e) {
            // Rethrows with the current tiles, so a failure shows what the grid actually held.
            throw new AssertionError(name + " not " + text + ": "
                    + CallScreens.items((GridView) conf.findViewById(R.id.conf_ctrl_gridview)));
        }
    }

    /** Taps a member's tile and a choice of its menu. */
    private static void tileMenu(ConfOperationActivity conf, String name, String choice) {
        // Taps by the name + "/" prefix, the same way tile matches names.
        CallScreens.tap((GridView) conf.findViewById(R.id.conf_ctrl_gridview), name + "/");
        CallScreens.chooseInDialog(choice);
    }

    /** zhangsan's conference with lisi, started from the screens; lisi answers. */
    private ConfOperationActivity startConference() throws Exception {
        ConfOperationActivity conf = pickAndConfirm();
        GridView grid = (GridView) conf.findViewById(R.id.conf_confirm_grid);
        List<String> tiles = CallScreens.items(grid);
        // the delete tile shows the badges; wangwu's badge takes him out
        grid.performItemClick(null, tiles.size() - 1, 0);
        // A view is built for position 2, wangwu's tile, and its badge is clicked, which leaves
        // two members and two blank tiles.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.member_del_btn).performClick();
        CallScreens.idle();
        assertEquals("[张三/手机入会, 李四/手机入会, , ]", CallScreens.items(grid).toString());

        conf.findViewById(R.id.conf_confirm_begin).performClick();
        // lisi's phone gets the conference call (his service opens its incoming view); he answers
        Intent incoming = mS.started(ConfOperationActivity.class);
        // view_flag 4 marks the incoming view, and the cid extra is the call lisi answers.
        assertEquals(4, incoming.getIntExtra("view_flag", -1));
        assertTrue(mS.lisi.sip.answerCall(incoming.getIntExtra("cid", -1)));
        // Both tiles must reach the in-meeting state before the helper returns.
        untilTile(conf, "张三", "会议中");
        untilTile(conf, "李四", "会议中");
        return conf;
    }

    @Test
    public void startFromThePopupCallsThePickedMembersAndShowsTheirStates() throws Exception {
        mS = CallScreens.start(2);
        startConference();
    }

    @Test
    public void userWithoutConferenceRightIsToldSo() throws Exception {
        // The second argument starts the fixture for a user without the right to start a
        // conference.
        mS = CallScreens.start(2, false);
        mS.main.onConfSelected();
        assertTrue(CallScreens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您没有发起会议的权限"));
    }

    @Test
    public void chairmanMutesHangsUpRemovesAddsAndChangesMembers() throws Exception {
        mS = CallScreens.start(2);
        final ConfOperationActivity conf = startConference();
        // Each menu action is followed by a wait for its tile state, so the next action starts
        // from a settled grid.
        tileMenu(conf, "李四", "闭麦");
        untilTile(conf, "李四", "已静音");
        tileMenu(conf, "李四", "允许发言");
        untilTile(conf, "李四", "会议中");
        conf.findViewById(R.id.conf_ctrl_menu).performClick();
        // The whole-room choices in the header popup are checked on lisi's tile.
        CallScreens.chooseInPopup("全体静音");
        untilTile(conf, "李四", "已静音");
        conf.findViewById(R.id.conf_ctrl_menu).performClick();
        CallScreens.chooseInPopup("全体发言");
        untilTile(conf, "李四", "会议中");

        // the add tile opens the picker, which hands wangwu back to this screen; he is called
        GridView grid = (GridView) conf.findViewById(R.id.conf_ctrl_gridview);
        // The last tile of the control grid is the add tile.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        PickMemberActivity pick = Robolectric.buildActivity(PickMemberActivity.class,
                mS.started(PickMemberActivity.class)).setup().get();
        CallScreens.tap((AdapterView<?>) pick.findViewById(R.id.pick_member_list), "王五");
        pick.findViewById(R.id.pick_member_done).performClick();
        // The picker's result reaches the running screen through newIntent on mConf, so conf gains
        // wangwu.
        mConf.newIntent(mS.started(ConfOperationActivity.class));
        untilTile(conf, "王五", "未接通");
        tileMenu(conf, "王五", "企信入会");
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                // After the menu choice, wangwu's tile carries his number 8003 right after his
                // name.
                return tile(conf, "王五").startsWith("王五/8003/");
            }
        });
        tileMenu(conf, "李四", "挂断");
        // Hanging up leaves lisi's tile in the not-connected state; only removing him from the
        // meeting drops the tile, after which tile returns "".
        untilTile(conf, "李四", "未接通");
        tileMenu(conf, "李四", "移出会议");
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return tile(conf, "李四").isEmpty();
            }
        });
    }

    /** The conference tab's rows (conferences, divider, call history), as texts. */
    private List<String> tabRows() {
        List<String> rows = new java.util.ArrayList<String>();
        for (View row : CallScreens.rows((RecyclerView) mS.view(ConferenceFragment.class, R.id.call_history_list))) {
            rows.add(CallScreens.text(row));
        }
        return rows;
    }

    private void untilTabRow(final String text, final boolean present) throws Exception {
        try {
            mS.until(new Callable<Boolean>() {
                public Boolean call() {
                    // Comparing against present lets the same wait cover both a row appearing and
                    // a row disappearing.
                    return tabRows().toString().contains(text) == present;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(text + (present ? " not in " : " still in ") + tabRows());
        }
    }

    /** The pull-down gesture of the conference tab: its refresh listener runs. */
    private void pullToRefresh() throws Exception {
        // The swipe gesture is not simulated; instead SwipeRefreshLayout's private listener field
        // is read and called. getDeclaredField throws NoSuchFieldException if that field is
        // absent.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(mS.view(ConferenceFragment.class, R.id.swipe_refresh)))
                .onRefresh();
    }

    /**
     * Clicks or long-presses the first tab row containing text, then runs pending work; it fails
     * and lists every row when none matches.
     */
    private void tapTabRow(String text, boolean longPress) {
        List<View> rows = CallScreens.rows((RecyclerView) mS.view(ConferenceFragment.class, R.id.call_history_list));
        for (View row : rows) {
            if (CallScreens.text(row).contains(text)) {
                if (longPress) {
                    CallScreens.longPress(row);
                } else {
                    row.performClick();
                }
                CallScreens.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + tabRows());
    }

    @Test
    public void leftConferenceIsResumedFromTheListAndEndedIntoTheHistory() throws Exception {
        mS = CallScreens.start(2);
        ConfOperationActivity conf = startConference();
        conf.findViewById(R.id.back_to_main).performClick();
        assertTrue(conf.isFinishing());
        // Destroying the left screen runs its teardown, which is what the keyguard assertion below
        // relies on.
        mConf.destroy();
        // the screen that was left gives the lock screen back
        KeyguardManager keyguard = (KeyguardManager) mS.main.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("test"))).isEnabled());
        // The MainActivity intent is delivered and the list refreshed so that the running
        // conference shows as a row.
        mS.mainController.newIntent(mS.started(MainActivity.class));
        pullToRefresh();
        untilTabRow("张三的会议/进行中", true);

        tapTabRow("张三的会议/进行中", false);
        Intent back = mS.started(ConfOperationActivity.class);
        // view_flag 6 reopens the running conference rather than its record.
        assertEquals(6, back.getIntExtra("view_flag", -1));
        mConf = Robolectric.buildActivity(ConfOperationActivity.class, back).setup();
        conf = mConf.get();
        untilTile(conf, "李四", "会议中");

        endConference(conf);
        // Once the conference ends, the in-progress row is gone but the title stays in the
        // history.
        untilTabRow("进行中", false);
        untilTabRow("张三的会议", true);
    }

    /** Ends the conference from its header menu. */
    private void endConference(final ConfOperationActivity conf) throws Exception {
        conf.findViewById(R.id.conf_ctrl_menu).performClick();
        CallScreens.chooseInPopup("结束会议");
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return conf.isFinishing();
            }
        });
    }

    @Test
    public void historyRowOpensTheConferenceRecordAndIsDeleted() throws Exception {
        mS = CallScreens.start(2);
        endConference(startConference());
        untilTabRow("张三的会议", true);
        tapTabRow("张三的会议", false);
        Intent record = mS.started(ConfOperationActivity.class);
        // view_flag 0 opens the history record screen.
        assertEquals(0, record.getIntExtra("view_flag", -1));
        ConfOperationActivity history = Robolectric.buildActivity(ConfOperationActivity.class, record).setup().get();
        CallScreens.idle();
        List<String> members = CallScreens.items((GridView) history.findViewById(R.id.conf_history_grid));
        assertTrue(members.toString(), members.toString().contains("李四"));
        // a conference call to zhangsan that ends unanswered leaves the record screen as it is
        lisiCallsZhangsanAndTakesHimOut();
        // Waits until zhangsan's SIP manager reports no call, then requires the record grid to be
        // exactly as it was.
        mS.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !mS.core.getSipPhoneManager().isCalling();
            }
        });
        assertEquals(members, CallScreens.items((GridView) history.findViewById(R.id.conf_history_grid)));

        tapTabRow("张三的会议", true);
        // A long press followed by the first dialog choice deletes the history row.
        CallScreens.chooseInDialog(0);
        untilTabRow("张三的会议", false);
    }

    @Test
    public void restartedConferenceOffersItsMembersOnce() throws Exception {
        mS = CallScreens.start(2);
        endConference(startConference());
        untilTabRow("张三的会议", true);
        tapTabRow("张三的会议", false);
        ConfOperationActivity history = Robolectric.buildActivity(ConfOperationActivity.class,
                mS.started(ConfOperationActivity.class)).setup().get();
        CallScreens.idle();
        history.findViewById(R.id.conf_history_restart).performClick();
        CallScreens.idle();
        // the record's members, beside the add and delete tiles
        assertEquals("[张三, 李四, , ]", CallScreens.items((GridView) history.findViewById(R.id.conf_confirm_grid)).toString());
    }

    @Test
    public void conferenceScreenRestoresItsMembersAfterTheConnectionComesBack() throws Exception {
        mS = CallScreens.start(2);
        final ConfOperationActivity conf = startConference();
        // The stub server drops zhangsan's connections, which should bring up the disconnect
        // dialog; the test answers it with "继续".
        mS.host.server.dropConnections("zhangsan");
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && CallScreens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("会议连接已断开");
            }
        });
        CallScreens.chooseInDialog("继续");
        // lisi leaves while zhangsan is away; the restored screen shows it
        assertTrue(mS.lisi.sip.hangupCall(mS.lisi.cid));
        mS.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for XMPP to reconnect, so the tile states checked next come from the
                // restored screen.
                return mS.core.getXmppConnection().isConnected();
            }
        });
        untilTile(conf, "李四", "未接通");
        untilTile(conf, "张三", "会议中");
    }

    @Test
    public void missedConferenceCallMarksTheConferenceTab() throws Exception {
        mS = CallScreens.start(1);
        // Index 2 is the conference tab; its marker starts hidden.
        final View tip = ((TabLayout) mS.main.findViewById(R.id.tabs)).getTabAt(2).getCustomView()
                .findViewById(R.id.main_navigator_tip);
        assertEquals(View.GONE, tip.getVisibility());
        lisiCallsZhangsanAndTakesHimOut();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** lisi calls zhangsan into a conference and takes him out before he answers. */
    private void lisiCallsZhangsanAndTakesHimOut() throws Exception {
        IConferenceManager conf = mS.lisi.conf;
        // Clears the list first, then adds both members to the list that getMembersList returns;
        // the property below is given the list from that same call.
        conf.clearMembersList();
        for (String[] m : new String[][] {{"李四", "lisi@127.0.0.1", "8002"}, {"张三", "zhangsan@127.0.0.1", "8001"}}) {
            ConfMemberInfo info = new ConfMemberInfo(m[0], m[1], m[2], Vcard.PHONE_TYPE_SIP);
            info.setSip(m[2]);
            conf.getMembersList().add(info);
        }
        ConferenceProperty property = new ConferenceProperty();
        property.setConfTitle("李四的会议");
        property.setChairMan("lisi@127.0.0.1");
        property.setListMemberInfo(conf.getMembersList());
        // The member count matches the two entries added above.
        property.setMemberCount(2);
        conf.makeConference(property);
        // The started conference screen carries view_flag 4, the incoming view, as in
        // startConference.
        assertEquals(4, mS.started(ConfOperationActivity.class).getIntExtra("view_flag", -1));
        // zhangsan, number 8001, is removed by the conference's SN before he answers, which leaves
        // his call unanswered.
        conf.delMemberNumber(conf.getConfSN(), Collections.singletonList(new Participator("8001", "8001", "张三", "", "")));
    }
}
