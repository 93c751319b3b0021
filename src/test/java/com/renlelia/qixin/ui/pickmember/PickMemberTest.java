/*
 * Exercises PickMemberActivity while logged in as ME, with the pick list and the conference member
 * list seeded by hand the way MainActivity seeds them. The conference test chains the picker into
 * ConfOperationActivity's confirm view, starts the conference, opens the picker again from it and
 * hands the result back through newIntent, reading member names from the grids' adapters at each
 * step. The group test picks one colleague, waits for the picker to finish and reads the new chat
 * room's subject from the content provider. Each test gets its own CoreHost, started and logged in
 * by setUp and stopped by tearDown.
 */
package com.renlelia.qixin.ui.pickmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.ConfOperationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The member picker, as zhangsan: a conference's members (new, then added while it runs) and a new chat group. */
@RunWith(RobolectricTestRunner.class)
public class PickMemberTest {

    /**
     * Must name the account logged in by setUp, since it is used both to read that user's vcard
     * and as the chairman's pick-list entry.
     */
    private static final String ME = "zhangsan@127.0.0.1";

    private CoreHost mHost;
    private ICoreService mCore;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        mCore = mHost.bind();
        mHost.login(mCore, "zhangsan", "Zhang2024a");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void conferenceMembersArePickedConfirmedCalledAndAdded() throws Exception {
        // as MainActivity.onConfSelected: the chairman in the pick list and the member list
        Vcard me = mCore.getVcardManager().getVcardFromDB(ME);
        // Both lists are cleared first so the chairman is their only entry, which the grid counts
        // asserted below depend on.
        mCore.getContactManager().getPickList().clearPickList();
        mCore.getConferenceManager().clearMembersList();
        mCore.getContactManager().getPickList().addPickedContact(new PickContact(ME, me.getWorkCell(), false));
        mCore.getConferenceManager().getMembersList().add(new ConfMemberInfo(me, me.getWorkCell()));

        // pick returns the intent the picker starts; with FROM_NEW_CONFERENCE that intent must ask
        // for the confirm view.
        Intent confirm = pick(new Intent(mHost.app, PickMemberActivity.class).putExtra("from", PickMemberActivity.FROM_NEW_CONFERENCE), "lisi");
        assertEquals(ConfOperationActivity.CONF_VIEW_STATUS_CONFIRM, confirm.getIntExtra("view_flag", -1));
        ActivityController<ConfOperationActivity> controller = Robolectric.buildActivity(ConfOperationActivity.class, confirm);
        ConfOperationActivity conf = controller.setup().get();
        GridView grid = waitFor(conf, R.id.conf_confirm_grid);
        // The confirm grid's adapter holds four cells here: the chairman, the picked member and
        // two cells with empty names.
        assertEquals("[张三, 李四, , ]", names(grid).toString());

        conf.findViewById(R.id.conf_confirm_begin).performClick();
        GridView members = waitFor(conf, R.id.conf_ctrl_gridview);
        // Once started, the conference grid holds the two members and one empty-name cell.
        assertEquals("[张三, 李四, ]", names(members).toString());

        // Asks the running conference screen to open the picker again; the intent it starts is
        // taken from its shadow and driven through pick.
        conf.pickMember(true);
        Intent back = pick(shadowOf(conf).getNextStartedActivity(), "wangwu");
        assertEquals(ConfOperationActivity.CONF_VIEW_STATUS_JOIN, back.getIntExtra(ConfOperationActivity.PICK_FROM_WHERE, -1));
        // Delivers the picker's result to the running conference screen as a new intent, so the
        // member list grows in place.
        controller.newIntent(back);
        idle();
        assertEquals("[张三, 李四, 王五, ]", names(members).toString());
        // Index 2 is the member added last, and its phone number must be carried into the
        // conference manager's list.
        assertEquals("13800000003", mCore.getConferenceManager().getMembersList().get(2).getPhone().getPhoneNum());
    }

    @Test
    public void pickedContactsBecomeAChatGroup() throws Exception {
        // as MainActivity.onGroupSelected: the creator alone in the pick list
        mCore.getContactManager().getPickList().clearPickList();
        // Unlike the conference case, the creator's entry carries no phone number.
        mCore.getContactManager().getPickList().addPickedContact(new PickContact(ME, false));
        PickMemberActivity picker = open(new Intent(mHost.app, PickMemberActivity.class)
                .putExtra("pick_member_type", PickMemberActivity.PICK_TYPE_CREATE_GROUP).putExtra("admin_name", "张三"), "lisi");
        picker.findViewById(R.id.pick_member_done).performClick();
        // Polls for up to about 10 s (100 rounds of 100 ms), idling the main looper each round so
        // results posted to it get run.
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(picker.isFinishing());
        Cursor rooms = mHost.app.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI,
                new String[] { "subject" }, null, null, null);
        assertTrue(rooms.moveToFirst());
        // The subject joins the members' display names, creator first and then the picked
        // colleague.
        assertEquals("张三、李四", rooms.getString(0));
        rooms.close();
    }

    /** Opens the picker and taps the colleague whose jid starts with user. */
    private PickMemberActivity open(Intent intent, String user) {
        PickMemberActivity picker = Robolectric.buildActivity(PickMemberActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) picker.findViewById(R.id.pick_member_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a String array whose first element is a jid; matching on user plus "@"
            // keeps a longer name with the same start from matching, and every match found is
            // clicked.
            if (((String[]) list.getAdapter().getItem(i))[0].startsWith(user + "@")) {
                list.performItemClick(null, i, i);
            }
        }
        return picker;
    }

    /** Picks user and confirms: the intent the picker sends on. */
    private Intent pick(Intent intent, String user) {
        PickMemberActivity picker = open(intent, user);
        picker.findViewById(R.id.pick_member_done).performClick();
        // The done button must start ConfOperationActivity; the assert below fails if it starts
        // anything else.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConfOperationActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static GridView waitFor(ConfOperationActivity conf, int id) throws InterruptedException {
        // The view may be inflated only after background work, so this polls up to 10 s and
        // returns null if it never appears.
        for (int i = 0; i < 100 && conf.findViewById(id) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return (GridView) conf.findViewById(id);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each cell through getView with no view to reuse, so the names come from the
            // adapter's data, not from what happens to be laid out.
            TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.conf_ctrl_name_text);
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Runs every task posted to the main looper, so effects that actions post there take place
     * before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
