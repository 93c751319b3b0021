package com.renlelia.qixin.ui.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.calls.CallScreens;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Starting a conference from the main screen, the conference screen and the conference tab. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceScreensTest {

    private CallScreens mS;

    @After
    public void tearDown() {
        mS.stop();
    }

    /** "+" popup, conference item (what its click runs), pick lisi and wangwu; the confirm screen. */
    private ConfOperationActivity pickAndConfirm() throws Exception {
        mS.main.onConfSelected();
        PickMemberActivity pick = Robolectric.buildActivity(PickMemberActivity.class,
                mS.started(PickMemberActivity.class)).setup().get();
        CallScreens.idle();
        AdapterView<?> list = (AdapterView<?>) pick.findViewById(R.id.pick_member_list);
        CallScreens.tap(list, "李四");
        CallScreens.tap(list, "王五");
        pick.findViewById(R.id.pick_member_done).performClick();
        ConfOperationActivity conf = Robolectric.buildActivity(ConfOperationActivity.class,
                mS.started(ConfOperationActivity.class)).setup().get();
        CallScreens.idle();
        return conf;
    }

    @Test
    public void startFromThePopupCallsThePickedMembersAndShowsTheirStates() throws Exception {
        mS = CallScreens.start(2);
        ConfOperationActivity conf = pickAndConfirm();
        GridView grid = (GridView) conf.findViewById(R.id.conf_confirm_grid);
        List<String> tiles = CallScreens.items(grid);
        System.out.println("DBG confirm " + tiles);
        // the delete tile shows the badges; wangwu's badge takes him out
        grid.performItemClick(null, tiles.size() - 1, 0);
        int wangwu = -1;
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).contains("王五")) {
                wangwu = i;
            }
        }
        grid.getAdapter().getView(wangwu, null, grid).findViewById(R.id.member_del_btn).performClick();
        CallScreens.idle();
        System.out.println("DBG confirm2 " + CallScreens.items(grid));
        assertFalse(CallScreens.items(grid).toString().contains("王五"));

        conf.findViewById(R.id.conf_confirm_begin).performClick();
        // lisi's phone gets the conference call (his service opens its incoming view); he answers
        Intent incoming = mS.started(ConfOperationActivity.class);
        assertEquals(4, incoming.getIntExtra("view_flag", -1));
        assertTrue(mS.lisi.sip.answerCall(incoming.getIntExtra("cid", -1)));
        final GridView members = (GridView) conf.findViewById(R.id.conf_ctrl_gridview);
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return members != null && members.getAdapter() != null
                        && CallScreens.items(members).toString().contains("李四/13800000002/会议中");
            }
        });
        System.out.println("DBG ctrl " + CallScreens.items(members));
    }
}
