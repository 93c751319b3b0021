/*
 * Exercises the phone tab of zhangsan's main screen: the dial pad and its search-as-you-type
 * results, the refusal of his own number, the call menu for an outside number, the call log and
 * its details, and the missed-call tab marker with its notification. It also checks the minutes
 * screen, whose values come from the server. lisi's SIP stack produces the missed calls. Started
 * intents are read from the fixture and built into activities by hand. Each test gets a fresh
 * CallScreens fixture from setUp, which tearDown stops.
 */
package com.renlelia.qixin.ui.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.ui.AvailableMinuteActivity;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.utils.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** Phone tab: dial pad, search while dialling, call log, missed-call marker. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTabTest {

    private CallScreens mS;

    @Before
    public void setUp() throws Exception {
        mS = CallScreens.start(1);
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    /**
     * Finds a view by id inside the PhoneFragment of the fixture's main screen.
     */
    private View v(int id) {
        return mS.view(PhoneFragment.class, id);
    }

    @Test
    public void dialPadTypesSearchesAndCallsTheMatch() throws Exception {
        v(R.id.include_layout).performClick();
        v(R.id.dialpad_key_eight).performClick();
        v(R.id.dialpad_key_zero).performClick();
        // Trace of the input: 8 gives "8", 0 gives "80", and a long press on 0 appends "+", giving
        // "80+".
        v(R.id.dialpad_key_zero).performLongClick();
        EditText input = (EditText) v(R.id.num_input);
        assertEquals("80+", input.getText().toString());
        // A long press on delete clears the whole input instead of removing one character.
        v(R.id.dialpad_key_delete).performLongClick();
        assertEquals("", input.getText().toString());

        v(R.id.dialpad_key_eight).performClick();
        v(R.id.dialpad_key_zero).performClick();
        v(R.id.dialpad_key_zero).performClick();
        v(R.id.dialpad_key_two).performClick();
        final ListView results = (ListView) v(R.id.search_result_list);
        // Search results arrive asynchronously, so the test polls until the adapter holds at least
        // one item.
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() > 0;
            }
        });
        assertEquals("李四", ((SearchUpshot) results.getAdapter().getItem(0)).getName());
        // Clicks position 0 with no view, which runs the list's item click listener directly.
        results.performItemClick(null, 0, 0);
        Intent call = mS.started(InCallActivity.class);
        // The started call carries lisi's account id in participant, not the digits that were
        // typed.
        assertEquals("lisi@127.0.0.1", call.getStringExtra("participant"));
    }

    @Test
    public void ownNumberIsRefusedAndAnOutsideNumberGoesThroughTheCallMenu() throws Exception {
        // 8001 is zhangsan's own number, so no call is started and a toast is shown; the input is
        // then cleared for the next number.
        mS.dial("8001");
        assertEquals("不能呼叫自己", ShadowToast.getTextOfLatestToast());
        v(R.id.dialpad_key_delete).performLongClick();

        mS.dial("02088886666");
        // An outside number opens a choice dialog, and the test takes its first entry.
        CallScreens.chooseInDialog(0);
        Intent intent = mS.started(InCallActivity.class);
        final InCallActivity call = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.call_time_text).getVisibility() == View.VISIBLE;
            }
        });
        // Clicking dialpad_btn on a connected call closes the screen.
        call.findViewById(R.id.dialpad_btn).performClick();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return call.isFinishing();
            }
        });
    }

    @Test
    public void callLogListsNewestFirstOpensDetailsAndDeletes() throws Exception {
        // Two rounds produce two missed calls from lisi.
        for (int i = 0; i < 2; i++) {
            // lisi calls and gives up: a missed call for zhangsan
            assertTrue(mS.lisi.sip.makeCall("8001", "张三", null, "zhangsan@127.0.0.1", "8001"));
            mS.lisi.expect("out", "ringing");
            // Keeps the call ringing briefly before lisi gives up.
            Thread.sleep(200);
            assertTrue(mS.lisi.sip.hangupCall(mS.lisi.cid));
            // Waiting for end and finish keeps the second round from overlapping the first.
            mS.lisi.expect("end", "finish");
        }
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return mS.logRows().size() >= 4;
            }
        });
        List<String> rows = mS.logRows();
        // The newest row groups both calls: name, then (2), then the missed-call label.
        assertTrue(rows.toString(), rows.get(0).startsWith("李四/(2)/未接来电/"));
        final RecyclerView list = (RecyclerView) v(R.id.call_history_list);
        CallScreens.rows(list).get(0).performClick();
        Intent details = mS.started(CallDetailsActivity.class);
        // The details screen is built from the intent the row click started, and it lists one
        // entry for each of the two calls.
        CallDetailsActivity activity = Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get();
        assertEquals(2, ((ListView) activity.findViewById(R.id.call_details_list)).getAdapter().getCount());

        // before is the row count taken earlier, so after a long press and the first dialog choice
        // exactly one row must disappear.
        final int before = rows.size();
        CallScreens.longPress(CallScreens.rows(list).get(0));
        CallScreens.chooseInDialog(0);
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return mS.logRows().size() == before - 1;
            }
        });
    }

    @Test
    public void missedCallMarksThePhoneTabAndItsNotificationOpensIt() throws Exception {
        final ViewPager pager = (ViewPager) mS.main.findViewById(R.id.viewpager);
        // The pager is moved to page 0 so that the phone tab, index 1, is not the current page
        // when the call is missed.
        pager.setCurrentItem(0, false);
        final View tip = ((TabLayout) mS.main.findViewById(R.id.tabs)).getTabAt(1).getCustomView()
                .findViewById(R.id.main_navigator_tip);
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(mS.lisi.sip.makeCall("8001", "张三", null, "zhangsan@127.0.0.1", "8001"));
        mS.lisi.expect("out", "ringing");
        assertTrue(mS.lisi.sip.hangupCall(mS.lisi.cid));
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
        NotificationManager nm = (NotificationManager) mS.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notice is looked up by NotificationUtils.NOTIFICATION_RESIDENT_ID.
        Notification missed = shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID);
        assertEquals("您有未接来电", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending contentIntent only records a started intent; delivering it to the existing
        // MainActivity through newIntent is what switches the pager to page 1.
        missed.contentIntent.send();
        mS.mainController.newIntent(mS.started(MainActivity.class));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void remainingMinutesComeFromTheServer() throws Exception {
        // This screen is built without an intent; the local value is polled until the server's
        // answer arrives, and the national value is then read once.
        final AvailableMinuteActivity minutes = Robolectric.buildActivity(AvailableMinuteActivity.class).setup().get();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return "100分钟".equals(((TextView) minutes.findViewById(R.id.local_call)).getText().toString());
            }
        });
        assertEquals("60分钟", ((TextView) minutes.findViewById(R.id.national_call)).getText().toString());
    }
}
