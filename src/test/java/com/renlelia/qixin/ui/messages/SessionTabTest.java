/*
 * Drives the messages tab of MainActivity through Screens, logged in as Screens.LISI, while other
 * users' CoreServices in the same process send messages to that account. Each test waits with
 * Ui.until for the session list, the chat screen or the notification to catch up, since the
 * sending and loading run off the main thread. One Screens is started per test in setUp and
 * stopped in tearDown, so any screen shown through it is ended before the host's database is
 * removed. The tests cover the unread mark and a reply round trip, pinning, unpinning and deleting
 * by long press, and the resident notification's text, vibration and tap.
 */
package com.renlelia.qixin.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The messages tab (SessionFragment in MainActivity): lisi's conversations as zhangsan writes to lisi. */
@RunWith(RobolectricTestRunner.class)
public class SessionTabTest {

    private Screens mS;

    @Before
    public void setUp() throws Exception {
        // Logs in the device user the way the login screen does, so every test begins signed in
        // with no screen shown yet.
        mS = Screens.start();
    }

    @After
    public void tearDown() {
        // As an @After method it runs even when an assertion failed, so screens shown through main
        // or follow are still ended.
        mS.stop();
    }

    @Test
    public void incomingMessageShowsUnreadOpensAndReplyArrives() throws Exception {
        final CoreService zhangsan = mS.other("zhangsan", "Zhang2024a");
        // Tab 0 is the messages tab, which holds the session list read below.
        final MainActivity main = mS.main(0);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.message_session_list);

        // The tab is already shown when the message is sent, so the row has to appear through the
        // list's live update, not its first load.
        zhangsan.mSessionManager.sendMessage(Screens.LISI, "下午三点开会");
        // The row is looked up again on every poll, because the views the RecyclerView shows can
        // change as the list reloads.
        Ui.until("conversation row", 15,
                () -> Screens.row(list, "张三") != null && Screens.find(Screens.row(list, "张三"), "下午三点开会") != null);
        View row = Screens.row(list, "张三");
        // Only checks that a time is filled in, since its exact text depends on the clock.
        assertTrue(((TextView) row.findViewById(R.id.session_item_time)).getText().length() > 0);
        assertTrue(row.findViewById(R.id.session_item_unread).isShown());
        // The tab's own tip must show as well as the row's mark, so one incoming message has to
        // reach both places.
        assertEquals(View.VISIBLE, ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getCustomView()
                .findViewById(R.id.main_navigator_tip).getVisibility());

        row.performClick();
        // Clicking the row must start ChatActivity; follow waits up to 5 s for that start and
        // registers the screen so stop ends it.
        final ChatActivity chat = mS.follow(ChatActivity.class, 5);
        final ListView messages = (ListView) chat.findViewById(R.id.chat_message_list);
        // Opening the chat is what clears the unread mark, so the row in the main screen behind
        // must lose it within 10 s.
        Ui.until("message shown and mark cleared", 10, () -> Screens.row(messages, "下午三点开会") != null
                && !Screens.row(list, "张三").findViewById(R.id.session_item_unread).isShown());
        ((EditText) chat.findViewById(R.id.chat_input)).setText("好的，准时到");
        chat.findViewById(R.id.chat_send).performClick();
        // zhangsan's CoreService got it: its conversation with lisi shows the reply
        assertEquals("好的，准时到", mS.value(UserDataMeta.SessionsTable.CONTENT_URI, "lastmessage",
                "participant=? and account=? and lastmessage=?", Screens.LISI, Screens.ZHANGSAN, "好的，准时到"));
    }

    /**
     * Adapter position of the row showing title, after waiting up to 15 s for it to be shown; a
     * lower number means nearer the top.
     */
    private static int position(final RecyclerView list, final String title) throws Exception {
        Ui.until("row " + title, 15, () -> Screens.row(list, title) != null);
        return list.getChildAdapterPosition(Screens.row(list, title));
    }

    @Test
    public void longPressPinsUnpinsAndDeletes() throws Exception {
        mS.other("zhangsan", "Zhang2024a").mSessionManager.sendMessage(Screens.LISI, "第一条");
        // Keeps the two sends more than a second apart, so the second conversation is plainly the
        // newer one for the order check below.
        Thread.sleep(1100);
        mS.other("wangwu", "12345678").mSessionManager.sendMessage(Screens.LISI, "第二条");
        MainActivity main = mS.main(0);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.message_session_list);
        Ui.until("both rows", 15, () -> Screens.row(list, "张三") != null && Screens.row(list, "王五") != null);
        // Unpinned rows are ordered newest first, so the second sender's row sits above the
        // first's.
        assertTrue(position(list, "王五") < position(list, "张三"));

        Screens.row(list, "张三").performLongClick();
        // Menu entries are chosen by their string resource, so the test follows the label, not the
        // entry's place in the menu.
        Screens.menu(main.getString(R.string.set_session_top));
        // Pinning overrides recency: the older conversation must move above the newer one.
        Ui.until("pinned on top", 10, () -> position(list, "张三") < position(list, "王五"));

        Screens.row(list, "张三").performLongClick();
        Screens.menu(main.getString(R.string.set_top_cancel));
        // Unpinning returns the list to newest-first order.
        Ui.until("unpinned", 10, () -> position(list, "王五") < position(list, "张三"));

        Screens.row(list, "张三").performLongClick();
        Screens.menu(main.getString(R.string.delete_call_log));
        // Deleting must take the row out of the list entirely, not just hide its content.
        Ui.until("deleted", 10, () -> Screens.row(list, "张三") == null);
    }

    /** The notification in the resident place as "title/text". */
    private String resident() {
        NotificationManager nm = (NotificationManager) mS.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under NOTIFICATION_RESIDENT_ID; resident then returns null,
        // which no until condition accepts.
        Notification n = shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void incomingMessageIsNotifiedWithItsTextUnlessHiddenAndTheTapOpensMessages() throws Exception {
        final CoreService zhangsan = mS.other("zhangsan", "Zhang2024a");
        // Built here, not through Screens.main, so that its controller is at hand for the
        // newIntent call below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
        // Moves off the messages tab first, so ending on tab 0 shows that the notification tap
        // caused the switch.
        pager.setCurrentItem(3, false);
        zhangsan.mSessionManager.sendMessage(Screens.LISI, "下午三点开会");
        // With message content shown, the notification's title is the sender's display name and
        // its text the message itself.
        Ui.until("unread notification", 15, () -> "张三/下午三点开会".equals(resident()));
        Vibrator vibrator = (Vibrator) mS.host.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadowed Vibrator records the length of the last vibration; 300 ms is the value the
        // app's notification must use.
        Ui.until("vibration", 5, () -> shadowOf(vibrator).getMilliseconds() == 300);

        // the settings screen's "通知显示消息内容" switch off
        Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.notify_show_msg_switch_btn).performClick();
        // A second message after the switch is off, so the notification's text must change to the
        // generic line instead of the message.
        zhangsan.mSessionManager.sendMessage(Screens.LISI, "带上报告");
        Ui.until("notification without the text", 15, () -> "张三/有新消息".equals(resident()));

        NotificationManager nm = (NotificationManager) mS.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent acts as the user's tap; the activity it launches is then read
        // through Ui.started.
        shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID).contentIntent.send();
        final Intent[] started = new Intent[1];
        Ui.until("main screen", 5, () -> (started[0] = Ui.started()) != null
                && MainActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // Delivers the launch intent to the existing MainActivity, which must switch to tab 0 and
        // reset the resident notification to its running text.
        main.newIntent(started[0]);
        Ui.until("messages tab, notification back to running", 5,
                () -> pager.getCurrentItem() == 0 && "企信/正在运行".equals(resident()));
    }
}
