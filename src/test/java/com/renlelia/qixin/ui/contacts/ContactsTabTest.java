package com.renlelia.qixin.ui.contacts;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.fragment.MultipleContactFragment;
import com.renlelia.qixin.ui.messages.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void listsCompaniesRecentContactsAndCustomerServiceAndMarksAnUpdatedOrg() throws Exception {
        mS.other("zhangsan", "Zhang2024a").mSessionManager.sendMessage(Screens.LISI, "你好");
        MainActivity main = mS.main(3);
        RecyclerView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MultipleContactFragment) {
                list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        final RecyclerView rows = list;
        Ui.until("company, recent contact, customer service", 15, () -> Screens.row(rows, "广州示例信息技术有限公司") != null
                && Screens.row(rows, "张三") != null && Screens.row(rows, "在线客服") != null);
        final View tabTip = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).getCustomView()
                .findViewById(R.id.main_navigator_tip);
        assertEquals(View.GONE, tabTip.getVisibility());

        ContactsModule.of(mS.host.server).updateTenement("t1");
        Ui.until("red dots of the updated organisation", 10, () -> tabTip.getVisibility() == View.VISIBLE
                && Screens.row(rows, "广州示例信息技术有限公司").findViewById(R.id.contact_item_new).isShown());

        Screens.row(rows, "在线客服").performClick();
        ChatActivity chat = Ui.follow(ChatActivity.class, 5);
        assertEquals(4, chat.getIntent().getIntExtra("chat_type", 0));
    }
}
