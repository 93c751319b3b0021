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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.renlelia.qixin.NotificationBroadcastReceiver;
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
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.contacts.ContactsModule;
import stubserver.pub.AppModule;

/** The main screen's frame and its drawer, used as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String ME = "zhangsan@127.0.0.1";

    private CoreHost mHost;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private MainActivity main() throws Exception {
        mMain = Ui.main(mHost, "zhangsan", "Zhang2024a");
        return mMain;
    }

    /** Opens the drawer, taps the row, lets the drawer close; the screen the row started. */
    private Intent drawerRow(int id) throws Exception {
        DrawerLayout drawer = (DrawerLayout) mMain.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Ui.until("drawer open", 5, () -> drawer.isDrawerOpen(GravityCompat.START));
        mMain.findViewById(id).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        final Intent[] started = new Intent[1];
        Ui.until("row " + id, 10, () -> (started[0] = Ui.started()) != null);
        return started[0];
    }

    @Test
    public void drawerShowsMyCardAndOpensItsRows() throws Exception {
        mHost.server.findUser("zhangsan").put("vcard", new JSONObject().put("nickname", "张三")
                .put("engName", "Zhang San").put("signature", "今天也要加油").put("version", 1));
        main();
        View drawer = mMain.findViewById(R.id.navi_fragment_container);
        Ui.until("my name in the drawer", 10, () -> Ui.text(drawer, "张三(Zhang San)") != null);
        assertNotNull(Ui.text(drawer, "今天也要加油"));

        Intent card = drawerRow(R.id.nav_header_layout);
        assertEquals(MyNameCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(ME, card.getStringExtra("jid"));
        Intent devices = drawerRow(R.id.my_devices);
        assertEquals(ChatActivity.class.getName(), devices.getComponent().getClassName());
        assertTrue(devices.getExtras().toString().contains(ME));
        assertEquals(SettingActivity.class.getName(), drawerRow(R.id.system_setting).getComponent().getClassName());
        assertEquals(AvailableMinuteActivity.class.getName(), drawerRow(R.id.available_minute).getComponent().getClassName());
        assertEquals(RecommendActivity.class.getName(), drawerRow(R.id.share_app).getComponent().getClassName());
        Intent feedback = drawerRow(R.id.feedback_layout);
        assertEquals(ChatActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getExtras().toString().contains("customerservice@jepublic.127.0.0.1"));
    }
}
