/*
 * Exercises the file exchange screen reached from a chat, as lisi. Two other accounts each send
 * lisi a message, and sessionAt looks up each resulting session in lisi's sessions table. The test
 * then opens the chat with zhangsan, follows its file exchange entry into FileManagementActivity,
 * and waits for three files from the stub server. One file is refused, one is checked and deleted,
 * and one is forwarded. The test checks that the forward picker leaves out the conversation the
 * file came from and that the file shows up in wangwu's session with lisi.
 */
package com.renlelia.qixin.ui.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.messages.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The files exchanged with zhangsan (the stand-in's offline files), seen by lisi from their chat. */
@RunWith(RobolectricTestRunner.class)
public class FileManagementTest {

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
     * Looks up a session by participant, account and a LIKE pattern wrapped around text, so "在吗"
     * becomes "%在吗%" and any last message containing it matches. The returned _id is discarded;
     * only the lookup through mS.value counts.
     */
    private void sessionAt(String account, String participant, String text) throws Exception {
        mS.value(UserDataMeta.SessionsTable.CONTENT_URI, "_id", "participant=? and account=? and lastmessage like ?",
                participant, account, "%" + text + "%");
    }

    @Test
    public void chatOpensFilesRefusesDeletesAndForwardsElsewhere() throws Exception {
        // Two sessions are needed: wangwu's becomes the forward target, and zhangsan's is the chat
        // the files are opened from.
        mS.other("wangwu", "12345678").mSessionManager.sendMessage(Screens.LISI, "在吗");
        mS.other("zhangsan", "Zhang2024a").mSessionManager.sendMessage(Screens.LISI, "文件发你了");
        sessionAt(Screens.LISI, "wangwu@127.0.0.1", "在吗");
        sessionAt(Screens.LISI, Screens.ZHANGSAN, "文件发你了");
        // The chat is addressed by an xmpp URI built from the peer's jid.
        Intent intent = new Intent(mS.host.app, ChatActivity.class).setData(Contact.makeXmppUri(Screens.ZHANGSAN));
        ChatActivity chat = mS.show(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        Screens.tap(chat.getWindow().getDecorView(), "文件交换");
        // Building FileManagementActivity from the intent the chat started runs it with exactly
        // the extras the chat passed.
        Intent started = shadowOf(chat).getNextStartedActivity();
        FileManagementActivity files = Robolectric.buildActivity(FileManagementActivity.class, started).setup().get();
        final ListView list = (ListView) files.findViewById(R.id.file_exchange_list);
        // The list fills asynchronously, so the test waits until all three file names have rows.
        Ui.until("files from the stand-in", 15, () -> Screens.row(list, "季度报告.docx") != null
                && Screens.row(list, "合同扫描件.pdf") != null && Screens.row(list, "会议纪要.txt") != null);

        // refused from its row: refused on the server, offered no more, left out of the edit list
        assertFalse(Screens.row(list, "会议纪要.txt").findViewById(R.id.file_item_refuse).isShown());   // sent by lisi
        // Refuse is offered only on received files. After the click, the refuse control must
        // disappear.
        Screens.row(list, "季度报告.docx").findViewById(R.id.file_item_refuse).performClick();
        Ui.until("refused", 10, () -> !Screens.row(list, "季度报告.docx").findViewById(R.id.file_item_refuse).isShown());
        // Entering edit mode must drop the refused file from the list.
        files.findViewById(R.id.file_edit).performClick();
        Ui.until("refused file left", 10, () -> Screens.row(list, "季度报告.docx") == null);

        // Checking a row and then deleting must remove that row.
        Screens.row(list, "合同扫描件.pdf").findViewById(R.id.file_item_check).performClick();
        files.findViewById(R.id.file_delete).performClick();
        Ui.until("deleted file left", 10, () -> Screens.row(list, "合同扫描件.pdf") == null);

        // forwarded: the conversation the file comes from is not offered
        Screens.row(list, "会议纪要.txt").findViewById(R.id.file_item_check).performClick();
        // Forward on a checked file opens ForwardMemberActivity, followed here via Ui.follow.
        files.findViewById(R.id.file_forward).performClick();
        ForwardMemberActivity forward = Ui.follow(ForwardMemberActivity.class, 5);
        final ListView recent = (ListView) forward.findViewById(R.id.fragment_recently);
        Ui.until("recent conversation", 10, () -> Screens.row(recent, "王五") != null);
        // zhangsan's conversation is the file's source, so it must be missing from the recent list
        // while wangwu's is present.
        assertNull(Screens.row(recent, "张三"));
        int position = recent.getPositionForView(Screens.row(recent, "王五"));
        // A click on a list item needs the row's position and id, as a real tap would supply; it
        // then brings up a confirm dialog whose positive button sends.
        recent.performItemClick(Screens.row(recent, "王五"), position, recent.getItemIdAtPosition(position));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The check runs on wangwu's side, with lisi as participant and the file name expected in
        // the last message.
        sessionAt("wangwu@127.0.0.1", Screens.LISI, "会议纪要.txt");   // arrived at wangwu
    }
}
