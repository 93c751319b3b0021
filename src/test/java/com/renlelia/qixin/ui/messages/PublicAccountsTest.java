/*
 * Checks lisi's messages tab and the public accounts list. zhangsan's core service is taken from
 * mS.other's binder through Stub.asInterface, and it creates a room with lisi while the server
 * pushes a public message to lisi. The test then waits for both conversations to show on tab 0,
 * each by name with its last message. Finally it opens the accounts list from "+" and checks the
 * card shown for one account.
 */
package com.renlelia.qixin.ui.messages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.PublicAccountActivity;
import com.renlelia.qixin.ui.PublicAccountVcardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.util.Arrays;

import stubserver.pub.PublicModule;

/** Group and public-account conversations on lisi's messages tab; the public accounts' list from the "+" menu. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsTest {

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
    public void groupAndPushShowByNameAndTheAccountsListOpensACard() throws Exception {
        ICoreService zhangsan = ICoreService.Stub.asInterface(mS.other("zhangsan", "Zhang2024a").onBind(new Intent()));
        // The room is created with lisi as its only listed member.
        zhangsan.getChatRoomManager().createChatRoom("项目组", Arrays.asList(Screens.LISI));
        PublicModule.of(mS.host.server).pushMessage("news", "lisi", "年会通知：周五下午三点");
        MainActivity main = mS.main(0);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.message_session_list);
        // A conversation counts only when its row shows the pushed message text as well as the
        // account name.
        Ui.until("public account's conversation", 15, () -> Screens.row(list, "企业新闻") != null
                && Screens.find(Screens.row(list, "企业新闻"), "年会通知") != null);
        // The room's jid is read from the chat room table row whose account is zhangsan's jid, so
        // the message goes to the room just created.
        String room = mS.value(UserDataMeta.ChatRoomTable.CONTENT_URI, "jid", "account=?", Screens.ZHANGSAN);
        zhangsan.getSessionManager().sendMessage(room, "大家好");
        // Group rows prefix the last message with the sender's name, e.g. "张三: 大家好".
        Ui.until("group's conversation", 15, () -> Screens.row(list, "项目组") != null
                && Screens.find(Screens.row(list, "项目组"), "张三: 大家好") != null);

        mS.plus(main, "公众号");
        final PublicAccountActivity accounts = Ui.follow(PublicAccountActivity.class, 5);
        final RecyclerView rows = (RecyclerView) accounts.findViewById(R.id.public_account_list);
        // Both of the company's accounts must be listed. A tap on an account's avatar, not on its
        // row, opens the card with its name and description.
        Ui.until("accounts of the company", 10, () -> Screens.row(rows, "企业新闻") != null && Screens.row(rows, "在线客服") != null);
        Screens.row(rows, "企业新闻").findViewById(R.id.avatar_view).performClick();
        PublicAccountVcardActivity card = Ui.follow(PublicAccountVcardActivity.class, 5);
        assertEquals("企业新闻", ((TextView) card.findViewById(R.id.pa_vcard_name)).getText().toString());
        assertEquals("公司新闻与通知", ((TextView) card.findViewById(R.id.pa_vcard_desc)).getText().toString());
    }
}
