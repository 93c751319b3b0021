/*
 * Checks lisi's contacts tab, the MultipleContactFragment hosted in MainActivity, using the
 * messages Screens fixture from setUp. A message sent from zhangsan's separate session makes him a
 * recent contact. The tests then poll the tab's RecyclerView with labelled Ui.until waits and
 * follow the activities that row and button clicks start. They cover the colleague card and its
 * call, mail and chat actions; the company, recent contact and customer-service rows; and the
 * update marker after the server changes the organisation.
 */
package com.renlelia.qixin.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.fragment.MultipleContactFragment;
import com.renlelia.qixin.ui.messages.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.contacts.ContactsModule;

/** The contacts tab (MultipleContactFragment in MainActivity) of lisi. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private Screens mS;

    @Before
    public void setUp() throws Exception {
        mS = Screens.start();
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    /**
     * The fragment is looked up by type on every call, so a view rebuilt by the pager is found
     * too; a missing fragment is reported as an AssertionError.
     */
    private static RecyclerView list(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MultipleContactFragment) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no contacts tab");
    }

    @Test
    public void recentColleagueOpensACardThatCallsAndChats() throws Exception {
        // The message from zhangsan's own session is what puts him in lisi's recent list.
        mS.other("zhangsan", "Zhang2024a").mSessionManager.sendMessage(Screens.LISI, "你好");
        final RecyclerView rows = list(mS.main(3));
        Ui.until("recent contact", 15, () -> Screens.row(rows, "张三") != null);
        Screens.row(rows, "张三").performClick();
        OfficeVcardActivity card = Ui.follow(OfficeVcardActivity.class, 5);
        final View shown = card.getWindow().getDecorView();
        // The card's fields load asynchronously; the position is awaited before the other fields
        // are checked all at once.
        Ui.until("the colleague's position", 10, () -> Screens.find(shown, "工程师") != null);
        for (String text : new String[] { "张三", "研发部", "13800000001", "020-81230001", "zhangsan@example.com" }) {
            assertNotNull(text, Screens.find(shown, text));
        }
        // The job number must not appear on the card.
        assertNull("the job number the organisation hides", Screens.find(shown, "1001"));
        ((View) Screens.find(shown, "zhangsan@example.com").getParent()).findViewById(R.id.oper_icon).performClick();
        // The icon on the email row starts a mailto intent for that address.
        assertEquals("mailto:zhangsan@example.com", shadowOf(card).getNextStartedActivity().getDataString());

        // on Wi-Fi, where in-app calls are allowed
        ConnectivityManager cm = (ConnectivityManager) card.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed network is set to a connected Wi-Fi, the condition under which the card
        // offers an in-app call.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        card.findViewById(R.id.person_vcard_call).performClick();
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.qixin_call));
        // The call is handed to the app with the mobile number in the makecall extra.
        assertEquals("13800000001", shadowOf(mS.host.app).getNextStartedActivity().getStringExtra("makecall"));
        card.findViewById(R.id.person_vcard_send).performClick();
        ChatActivity chat = mS.follow(ChatActivity.class, 5);
        // The chat is opened with zhangsan's id as the scheme-specific part of its data.
        assertEquals(Screens.ZHANGSAN, chat.getIntent().getData().getSchemeSpecificPart());
    }

    @Test
    public void listsCompaniesRecentContactsAndCustomerServiceAndMarksAnUpdatedOrg() throws Exception {
        mS.other("zhangsan", "Zhang2024a").mSessionManager.sendMessage(Screens.LISI, "你好");
        MainActivity main = mS.main(3);
        final RecyclerView rows = list(main);
        Ui.until("company, recent contact, customer service", 15, () -> Screens.row(rows, "广州示例信息技术有限公司") != null
                && Screens.row(rows, "张三") != null && Screens.row(rows, "在线客服") != null);
        // Index 3 is the contacts tab; its marker must start hidden.
        final View tabTip = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).getCustomView()
                .findViewById(R.id.main_navigator_tip);
        assertEquals(View.GONE, tabTip.getVisibility());

        // updateTenement on the stub server changes organisation t1; both the tab marker and the
        // company row's new badge must then appear.
        ContactsModule.of(mS.host.server).updateTenement("t1");
        Ui.until("red dots of the updated organisation", 10, () -> tabTip.getVisibility() == View.VISIBLE
                && Screens.row(rows, "广州示例信息技术有限公司").findViewById(R.id.contact_item_new).isShown());

        // to the messages tab (the pager drops this page's view) and back: the rebuilt page lists them again
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(0, false);
        Screens.idle();
        pager.setCurrentItem(3, false);
        // The list is looked up again, because the earlier RecyclerView belonged to the dropped
        // page view.
        final RecyclerView again = list(main);
        Ui.until("the rebuilt page's list", 10, () -> Screens.row(again, "广州示例信息技术有限公司") != null
                && Screens.row(again, "张三") != null && Screens.row(again, "在线客服") != null);

        // The customer-service row opens a card showing its signature, and sending a message from
        // that card opens the chat.
        Screens.row(again, "在线客服").performClick();
        AXinVcardActivity card = Ui.follow(AXinVcardActivity.class, 5);
        assertEquals("有问题请留言", ((TextView) card.findViewById(R.id.signature_text)).getText().toString());
        card.findViewById(R.id.send_msg_layout).performClick();
        ChatActivity chat = mS.follow(ChatActivity.class, 5);
        // The customer-service chat is opened with chat_type 4 and the service's account as its
        // data.
        assertEquals(4, chat.getIntent().getIntExtra("chat_type", 0));
        assertEquals("customerservice@jepublic.127.0.0.1", chat.getIntent().getData().getSchemeSpecificPart());
    }
}
