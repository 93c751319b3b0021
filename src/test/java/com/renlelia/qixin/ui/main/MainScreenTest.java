/*
 * Drives MainActivity after a real login as zhangsan, made through Ui.main against a CoreHost and
 * its stub server. The tests check what a user reaches from this screen: the drawer header and
 * rows, the toolbar's "+" popup and search, the network banner, a forced upgrade push and the
 * resident notification. They also cover being removed from both companies and being dismissed,
 * each of which must end at login with the local database deleted. Each test calls main() itself,
 * so server data set before the call, such as a vcard, is there when the screen loads. drawerRow
 * and plusItem both return the next intent reported by Ui.started.
 */
package com.renlelia.qixin.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.AvailableMinuteActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.PublicAccountActivity;
import com.renlelia.qixin.ui.RecommendActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.UniverseSearchActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.contacts.ContactsModule;
import stubserver.pub.AppModule;

/** The main screen's frame and its drawer, used as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The full jid of the signed-in account; the card and devices rows must carry it.
     */
    private static final String ME = "zhangsan@127.0.0.1";

    private CoreHost mHost;
    private MainActivity mMain;
    /**
     * Kept so tearDown can take the screen through pause, stop and destroy. It stays null when a
     * test never calls main.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        // Destroyed first, as the app would: a live screen's connection callbacks, posted while the
        // host shuts down, ran in the next test and left it a PendingIntent bound to this Application.
        if (mController != null) {
            // Pause, stop and destroy are run in lifecycle order, and all of them before
            // mHost.stop.
            mController.pause().stop().destroy();
        }
        mHost.stop();
    }

    private MainActivity main() throws Exception {
        // The helpers below read mMain, so every test must call this first.
        mController = Ui.main(mHost, "zhangsan", "Zhang2024a");
        mMain = mController.get();
        return mMain;
    }

    /** Opens the drawer, taps the row, lets the drawer close; the screen the row started. */
    private Intent drawerRow(int id) throws Exception {
        // The drawer opens and closes without animation (false), and the wait on isDrawerOpen
        // confirms the state before the row is tapped.
        DrawerLayout drawer = (DrawerLayout) mMain.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Ui.until("drawer open", 5, () -> drawer.isDrawerOpen(GravityCompat.START));
        mMain.findViewById(id).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        final Intent[] started = new Intent[1];
        // The lambda writes into a one-element array so the polled intent can be returned. The
        // wait ends at the first non-null intent.
        Ui.until("row " + id, 10, () -> (started[0] = Ui.started()) != null);
        return started[0];
    }

    @Test
    public void drawerShowsMyCardAndOpensItsRows() throws Exception {
        // Bytes are stored on the server as me.png, and the vcard's avatar points at that file's
        // /eimfs/ URL, so the drawer has an image to load.
        mHost.server.files.put("me.png", android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0));
        // The vcard must be on the server before main(), because the drawer fills in from it after
        // login.
        mHost.server.findUser("zhangsan").put("vcard", new JSONObject().put("nickname", "张三")
                .put("engName", "Zhang San").put("signature", "今天也要加油").put("version", 1)
                .put("avatar", mHost.server.httpUrl() + "/eimfs/me.png"));
        main();
        DrawerLayout drawer = (DrawerLayout) mMain.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        TextView name = (TextView) mMain.findViewById(R.id.name_text);
        // The header joins nickname and English name as nickname(engName): 张三 and Zhang San give
        // 张三(Zhang San).
        Ui.until("my name in the drawer", 10, () -> "张三(Zhang San)".equals(name.getText().toString()));
        assertEquals("今天也要加油", ((TextView) mMain.findViewById(R.id.signature_text)).getText().toString());
        assertTrue(name.isShown());
        android.widget.ImageView avatar = (android.widget.ImageView) mMain.findViewById(R.id.avatarView);
        Ui.until("my avatar", 10, () -> avatar.getDrawable() != null);

        // The header opens the user's own card with the user's own jid, and the devices row opens
        // a chat addressed to that same jid.
        Intent card = drawerRow(R.id.nav_header_layout);
        assertEquals(MyNameCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(ME, card.getStringExtra("jid"));
        Intent devices = drawerRow(R.id.my_devices);
        assertEquals(ChatActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals("xmpp:" + ME, devices.getDataString());
        assertEquals(SettingActivity.class.getName(), drawerRow(R.id.system_setting).getComponent().getClassName());
        assertEquals(AvailableMinuteActivity.class.getName(), drawerRow(R.id.available_minute).getComponent().getClassName());
        assertEquals(RecommendActivity.class.getName(), drawerRow(R.id.share_app).getComponent().getClassName());
        // Feedback opens a chat with the customerservice jid on the jepublic domain and a
        // chat_type extra of 4; the 0 default would fail the check.
        Intent feedback = drawerRow(R.id.feedback_layout);
        assertEquals(ChatActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("xmpp:customerservice@jepublic.127.0.0.1", feedback.getDataString());
        assertEquals(4, feedback.getIntExtra("chat_type", 0));
    }

    /** The "+" popup of the toolbar; taps the item showing text, returns the screen it started. */
    private Intent plusItem(String text) throws Exception {
        // The "+" button is found by its "添加" text, and its popup is the Application's latest
        // popup window.
        View plus = Ui.text(mMain.findViewById(R.id.toolbar), "添加");
        plus.performClick();
        PopupWindow popup = shadowOf(mHost.app).getLatestPopupWindow();
        RecyclerView grid = Ui.find(popup.getContentView(), RecyclerView.class);
        // The grid is measured at exactly 480 wide and at most 800 high, then laid out, so that
        // its item views exist as children to search.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        View item = null;
        // Stops at the first child containing the text. If none matches, assertNotNull fails with
        // the text as its message.
        for (int i = 0; i < grid.getChildCount() && item == null; i++) {
            if (Ui.text(grid.getChildAt(i), text) != null) {
                item = grid.getChildAt(i);
            }
        }
        assertNotNull(text, item);
        item.performClick();
        final Intent[] started = new Intent[1];
        Ui.until(text, 10, () -> (started[0] = Ui.started()) != null);
        return started[0];
    }

    @Test
    public void plusPopupListsGroupConferenceAndApps() throws Exception {
        main();
        // The conference item is used only after the conference preference turns true, which is
        // awaited for up to 20.
        Ui.until("conference right from the PBX", 20, () -> PrefUtils.getConferenceEnabled(mHost.app));
        assertEquals(PickMemberActivity.class.getName(), plusItem("发起群聊").getComponent().getClassName());
        // The "发起会议" item opens the member picker with from set to FROM_NEW_CONFERENCE; a missing
        // extra would read as 0.
        assertEquals(PickMemberActivity.FROM_NEW_CONFERENCE, plusItem("发起会议").getIntExtra("from", 0));
        Intent attendance = plusItem("考勤");
        assertEquals(WebViewActivity.class.getName(), attendance.getComponent().getClassName());
        // The attendance page URL must end in the app's query string with the oauth-prefixed user
        // identity.
        assertTrue(attendance.getStringExtra("url").endsWith("/apps/attendance.html?from=app&userIdentify=oauth-zhangsan"));
        Intent broadcast = plusItem("公众号");
        assertEquals(PublicAccountActivity.class.getName(), broadcast.getComponent().getClassName());
        // The public account screen receives tenementId t1.
        assertEquals("t1", broadcast.getStringExtra("tenementId"));
    }

    @Test
    public void toolbarSearchFindsAColleague() throws Exception {
        main();
        // Search is found by its toolbar text and opens UniverseSearchActivity.
        Ui.text(mMain.findViewById(R.id.toolbar), "搜索").performClick();
        UniverseSearchActivity search = Ui.follow(UniverseSearchActivity.class, 5);
        ((EditText) search.findViewById(R.id.search_edit)).setText("李四");
        View list = search.findViewById(R.id.contact_list);
        // Typing the name must produce a contact row with that name within 10.
        Ui.until("李四 found", 10, () -> Ui.text(list, "李四") != null);
    }

    @Test
    public void networkBannerShowsWhileTheServerIsGone() throws Exception {
        main();
        // One Callable serves the assert and both waits. It reads false while the warning layout
        // is absent or hidden.
        Callable<Boolean> banner = () -> mMain.findViewById(R.id.network_warning_layout) != null
                && mMain.findViewById(R.id.network_warning_layout).isShown();
        assertFalse(banner.call());
        // Dropping zhangsan's server connections must show the banner within 20, and the client's
        // reconnect must hide it again within 60.
        mHost.server.dropConnections("zhangsan");
        Ui.until("banner", 20, banner);
        Ui.until("reconnected", 60, () -> !banner.call());
    }

    @Test
    public void forcedVersionPushAsksToUpgrade() throws Exception {
        main();
        // The server's installation data gets version 9.9.9 and a force control before the push,
        // so the pushed version is newer and forced.
        mHost.server.data().getJSONObject("installation").put("version", "9.9.9").put("extControl", "force");
        AppModule.of(mHost.server).pushVersion("zhangsan");
        // The upgrade dialog is recognised by the version text inside it.
        Ui.until("upgrade dialog", 10, () -> ShadowDialog.getLatestDialog() != null
                && Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "9.9.9") != null);
        // The pushed version is also stored in preferences, which turns on the new-version mark in
        // the drawer.
        assertTrue(SharePrefUtils.hasNewVersion(mHost.app));
        DrawerLayout drawer = (DrawerLayout) mMain.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Ui.until("new-version mark", 5, () -> mMain.findViewById(R.id.has_new_version).isShown());
    }

    @Test
    public void residentNotificationOpensTheMainScreen() throws Exception {
        main();
        NotificationManager nm = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the resident notification's PendingIntent acts like a tap on it, and the
        // activity it starts must be MainActivity.
        shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID).contentIntent.send();
        Ui.until("main screen from the resident notification", 5, () -> {
            Intent next = Ui.started();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void removedFromTheCompanyGoesBackToLogin() throws Exception {
        main();
        // The database file is named from the preference-derived name plus _dyqx.db. It must exist
        // after login, so that its absence later shows it was deleted.
        File db = mHost.app.getDatabasePath(PrefUtils.getDatabaseNameFromPreferece(mHost.app) + "_dyqx.db");
        assertTrue(db.exists());
        // zhangsan is removed as a member in both t1 and t2, with lisi also passed, and this must
        // bring up the 帐号异常 dialog.
        ContactsModule.of(mHost.server).removeMember("t1", "zhangsan", "lisi");
        ContactsModule.of(mHost.server).removeMember("t2", "zhangsan", "lisi");
        Ui.until("removed dialog", 10, () -> ShadowDialog.getLatestDialog() != null
                && Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "帐号异常") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog must lead back to login, delete the database and leave an empty
        // stored password.
        dialog.findViewById(R.id.dialog_ok).performClick();
        Ui.backToLogin();
        assertFalse(db.exists());
        assertEquals("", SharePrefUtils.getPassword(mHost.app));
    }

    @Test
    public void dismissedAccountGoesBackToLogin() throws Exception {
        main();
        File db = mHost.app.getDatabasePath(PrefUtils.getDatabaseNameFromPreferece(mHost.app) + "_dyqx.db");
        // Setting the status to dimission needs no tap: the app must return to login by itself,
        // wipe the database and then show the deletion notice dialog.
        ContactsModule.of(mHost.server).setStatus("zhangsan", "dimission");
        Ui.backToLogin();
        assertFalse(db.exists());
        assertNotNull(Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您的帐号已被管理员删除"));
    }
}
