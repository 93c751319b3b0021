/*
 * Runs messaging scenarios between accounts against the test server and checks the results in the
 * user database through its provider URIs. setUp logs lisi in on the bound core service; zhangsan
 * and wangwu join through mHost.other, and mHost.service() returns lisi's CoreService. Rows appear
 * asynchronously, so row() polls for up to 10 s while count() reads once. Tests therefore expect
 * rows through row or await, and use count where the rows are already in place.
 */
package com.renlelia.qixin.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ArchiveMessage;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.OfflineTransferManager;
import com.renlelia.qixin.service.SessionManager;
import com.renlelia.qixin.service.aidl.IChatRoomListener;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.msg.MsgModule;

/**
 * Messaging through CoreService against the stand-in. lisi is the device's user (logged in by
 * LoginAsyncTask, which also syncs the organisation, so names resolve from vcards); other users
 * log in with CoreServices of their own in the same process. They share the one user database,
 * so each user's rows are told apart by their account column.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static final String ZHANGSAN = "zhangsan@127.0.0.1";
    private static final String LISI = "lisi@127.0.0.1";
    private static final String WANGWU = "wangwu@127.0.0.1";

    private CoreHost mHost;
    private ICoreService mLisi;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        mLisi = mHost.bind();
        mHost.login(mLisi, "lisi", "Lisi2024b");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The columns of the first row matching selection, waiting up to 10 s for one (null if none). */
    private Map<String, String> row(Uri table, String selection, String... args) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. The cursor is closed in finally even on the
        // returning path. Every column comes back as a string, so numbers are compared as text.
        for (int i = 0; i < 200; i++) {
            Cursor c = mHost.app.getContentResolver().query(table, null, selection, args, null);
            try {
                if (c.moveToFirst()) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    for (int col = 0; col < c.getColumnCount(); col++) {
                        row.put(c.getColumnName(col), c.getString(col));
                    }
                    return row;
                }
            } finally {
                c.close();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Unlike row, this reads once without waiting, so callers use it after a row lookup, a
     * listener event or a call that writes before returning.
     */
    private int count(Uri table, String selection, String... args) {
        Cursor c = mHost.app.getContentResolver().query(table, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void await(String what, Uri table, String selection, String... args) throws InterruptedException {
        assertNotNull(what, row(table, selection, args));
    }

    @Test
    public void textMessageMakesSessionRowsAndReadingSendsProcessedReceipt() throws Exception {
        CoreService zhangsan = mHost.other("zhangsan", "Zhang2024a");

        // sendMessage returns the packet id, which is used below to find the sender's message row.
        String id = zhangsan.mSessionManager.sendMessage(LISI, "下午三点开会");

        Uri sessions = UserDataMeta.SessionsTable.CONTENT_URI;
        Map<String, String> atLisi = row(sessions, "participant=? and account=?", ZHANGSAN, LISI);
        assertNotNull(atLisi);
        assertEquals("张三", atLisi.get("participant_name"));
        assertEquals("下午三点开会", atLisi.get("lastmessage"));
        // lisi's session counts one unread message, and the unread table holds the same count in
        // its own unread column.
        assertEquals("1", atLisi.get("unread"));
        assertEquals(1, count(sessions, "participant=? and account=?", ZHANGSAN, LISI));
        assertEquals("1", row(UserDataMeta.UnreadTable.CONTENT_URI, "participant=?", ZHANGSAN).get("unread"));
        Map<String, String> atZhangsan = row(sessions, "participant=? and account=?", LISI, ZHANGSAN);
        assertEquals("下午三点开会", atZhangsan.get("lastmessage"));
        // On the sender's side both the session and the message show send state 0, whereas a send
        // with no connection stores 2.
        assertEquals("0", atZhangsan.get("send_state"));
        assertEquals("0", row(UserDataMeta.MessagesTable.CONTENT_URI, "packetid=? and account=?", id, ZHANGSAN)
                .get("sendState"));

        // lisi opens the conversation: what ChatActivity does on showing it
        CoreService lisi = mHost.service();
        // The chat is marked open first, in the order ChatActivity uses, and then zhangsan's
        // messages are handled as read.
        lisi.mSessionManager.mCurrOpenChat = ZHANGSAN;
        lisi.mRichMessageManager.handleMessageStateById(ZHANGSAN);

        assertEquals("0", row(sessions, "participant=? and account=?", ZHANGSAN, LISI).get("unread"));
        assertEquals("0", row(UserDataMeta.UnreadTable.CONTENT_URI, "participant=?", ZHANGSAN).get("unread"));
        // lisi's receipt travels back to zhangsan, whose base message row turns isprocessed=1.
        await("zhangsan's message marked processed by lisi's receipt", UserDataMeta.BaseMessageTable.CONTENT_URI,
                "bid=? and account=? and isprocessed=1", id, ZHANGSAN);
    }

    @Test
    public void messageToOfflineUserArrivesAtItsNextLogin() throws Exception {
        CoreService zhangsan = mHost.other("zhangsan", "Zhang2024a");
        zhangsan.mSessionManager.sendMessage(WANGWU, "明天的材料发你了");
        // The first sleep gives the server time to take the message before sent is read. The 1.5 s
        // gap after it means an arrival time at wangwu's login would sort after sent. The later
        // comparison is on strings, so it relies on DateUtils' format sorting like time.
        Thread.sleep(500);
        String sent = DateUtils.getDateString(new Date());
        Thread.sleep(1500);

        // wangwu logs in only now, so the message has waited on the server.
        mHost.other("wangwu", "12345678");

        Map<String, String> atWangwu = row(UserDataMeta.SessionsTable.CONTENT_URI, "participant=? and account=?",
                ZHANGSAN, WANGWU);
        assertNotNull(atWangwu);
        assertEquals("明天的材料发你了", atWangwu.get("lastmessage"));
        assertEquals("1", atWangwu.get("unread"));
        // shown with the time it was sent (the server's delay stamp), not when it arrived
        assertTrue(atWangwu.get("timestamp").compareTo(sent) <= 0);
    }

    @Test
    public void groupChatReachesAllMembersAndRemovedMemberLosesRoom() throws Exception {
        CoreService zhangsan = mHost.other("zhangsan", "Zhang2024a");
        CoreService wangwu = mHost.other("wangwu", "12345678");
        final BlockingQueue<String> atWangwu = new LinkedBlockingQueue<String>();
        // wangwu's listener is registered through the AIDL interface from onBind before the room
        // exists, so the creation event is caught. Events come from other threads and go into a
        // BlockingQueue.
        ICoreService.Stub.asInterface(wangwu.onBind(new Intent())).getChatRoomManager()
                .addChatRoomListener(new IChatRoomListener.Stub() {
                    @Override
                    public void onChatRoomChanged(ChatRoom chatRoom, int type) {
                        atWangwu.add("changed " + chatRoom.getUsers().size());
                    }

                    @Override
                    public void onChatRoomRemoved(String roomJid, String operatorJid, boolean isNeedFinish) {
                        atWangwu.add("removed by " + operatorJid);
                    }

                    @Override
                    public void onChatRoomDeleted(String roomJid) {
                        atWangwu.add("deleted");
                    }
                });
        ICoreService zs = ICoreService.Stub.asInterface(zhangsan.onBind(new Intent()));

        // zhangsan creates the room with lisi and wangwu. Below, only zhangsan's deleteMember
        // succeeds.
        assertTrue(zs.getChatRoomManager().createChatRoom("项目组", Arrays.asList(LISI, WANGWU)));
        String room = row(UserDataMeta.ChatRoomTable.CONTENT_URI, "account=?", ZHANGSAN).get("jid");
        assertTrue(room.endsWith("@jeconference.127.0.0.1"));
        // The event counts three users: the creator and the two invited.
        assertEquals("changed 3", atWangwu.poll(10, TimeUnit.SECONDS));
        zs.getSessionManager().sendMessage(room, "大家好");

        Uri sessions = UserDataMeta.SessionsTable.CONTENT_URI;
        // Each member, sender included, gets a session for the room whose last message is the text
        // just sent.
        for (String account : new String[] { ZHANGSAN, LISI, WANGWU }) {
            await(account + " sees the room's session", sessions, "participant=? and account=? and lastmessage=?",
                    room, account, "大家好");
        }
        assertEquals("项目组", row(sessions, "participant=? and account=?", room, LISI).get("participant_name"));
        assertEquals("张三", row(UserDataMeta.MessagesTable.CONTENT_URI, "participant=? and account=?", room, WANGWU)
                .get("senderName"));

        assertFalse("only the admin removes members", mLisi.getChatRoomManager().deleteMember(room, WANGWU));
        assertTrue(zs.getChatRoomManager().deleteMember(room, WANGWU));

        // wangwu hears of the removal through onChatRoomRemoved with zhangsan as operator. Then
        // wangwu's room and session rows are gone while lisi's room row stays.
        assertEquals("removed by " + ZHANGSAN, atWangwu.poll(10, TimeUnit.SECONDS));
        assertEquals(0, count(UserDataMeta.ChatRoomTable.CONTENT_URI, "jid=? and account=?", room, WANGWU));
        assertEquals(0, count(sessions, "participant=? and account=?", room, WANGWU));
        assertEquals(1, count(UserDataMeta.ChatRoomTable.CONTENT_URI, "jid=? and account=?", room, LISI));
        assertEquals(Collections.emptyList(), MsgModule.of(mHost.server).roomsOf("wangwu"));
    }

    @Test
    public void offlineFilesListRefuseAndDeleteFromArchive() throws Exception {
        SessionManager sessions = mHost.service().mSessionManager;
        Uri files = UserDataMeta.OfflineFilesTable.CONTENT_URI;

        // Fetches lisi's offline files from zhangsan into the offline files table, and file-1001
        // starts as STATUS_WAITING.
        mLisi.getOfflineTransferManager().getOfflineFiles(sessions, ZHANGSAN, "", 2);

        assertEquals(3, count(files, "peer=? and account=?", ZHANGSAN, LISI));
        assertEquals(String.valueOf(OfflineTransferManager.STATUS_WAITING),
                row(files, "oid=?", "file-1001").get("status"));
        // Refusing goes through the transfer for zhangsan, given the file row read back from the
        // local table.
        mLisi.getOfflineTransferManager().getTransfer(ZHANGSAN)
                .refuseOffineFile(OfflineFileHelper.getHelperInstance(mHost.app).getOfflineFileById("file-1001"));
        assertEquals(String.valueOf(OfflineTransferManager.STATUS_REFUSED),
                row(files, "oid=?", "file-1001").get("status"));

        // what the files screen does on delete: local rows first, then the archive on the server
        ArchiveMessage archive = new ArchiveMessage();
        archive.setDelLocalFile(false);
        archive.setWith(ZHANGSAN);
        archive.setId(OfflineFileHelper.getHelperInstance(mHost.app).getFileidById("file-1002"));
        archive.setType("offlineFile");
        // file-1002 is removed locally and from the server's archive, while file-1001 is deleted
        // only locally.
        OfflineFileHelper.getHelperInstance(mHost.app).delMessageById("file-1002");
        mLisi.getRichMessageManager().delSingleArchiveMessageList(Collections.singletonList(archive));
        OfflineFileHelper.getHelperInstance(mHost.app).delMessageById("file-1001");

        // Listing again shows the difference: file-1002 stays gone, while file-1001 comes back
        // still marked refused.
        mLisi.getOfflineTransferManager().getOfflineFiles(sessions, ZHANGSAN, "", 2);

        // row waits its full 10 s before returning null, so this line takes about 10 s.
        assertNull(row(files, "oid=?", "file-1002"));
        assertEquals(String.valueOf(OfflineTransferManager.STATUS_REFUSED),
                row(files, "oid=?", "file-1001").get("status"));
    }

    @Test
    public void pushedRichItemsBecomeRowsAndUpdateTheSession() throws Exception {
        Map<String, String> image = new LinkedHashMap<String, String>();
        image.put("id", "img-1");
        image.put("name", "现场.jpg");
        image.put("size", "34567");
        image.put("downloadURL", mHost.server.httpUrl() + "/eimfs/img-1");
        // pushRich sends an image item from zhangsan to lisi, and its fields become a non-text
        // message row keyed by fileid.
        MsgModule.of(mHost.server).pushRich("zhangsan", "lisi", "image", image);

        Map<String, String> imageRow = row(UserDataMeta.NonTextMessagesTable.CONTENT_URI, "fileid=? and account=?",
                "img-1", LISI);
        assertEquals("现场.jpg", imageRow.get("filename"));
        assertEquals(String.valueOf(SessionManager.MIMETYPE_IMAGE), imageRow.get("mimetype"));
        // An image shows in the session as the placeholder [图片] with one unread message.
        await("session shows the image", UserDataMeta.SessionsTable.CONTENT_URI,
                "participant=? and account=? and lastmessage=? and unread=1", ZHANGSAN, LISI, "[图片]");

        Map<String, String> news = new LinkedHashMap<String, String>();
        news.put("title", "公司年会通知");
        news.put("desc", "年会定于下周五举行");
        news.put("url", mHost.server.httpUrl() + "/news/1.html");
        MsgModule.of(mHost.server).pushRich("zhangsan", "lisi", "news", news);

        assertEquals("年会定于下周五举行", row(UserDataMeta.NewsTable.CONTENT_URI, "title=?", "公司年会通知")
                .get("description"));
        // The second push raises the session's unread count to 2 and shows the news title as its
        // last message.
        await("session shows the news", UserDataMeta.SessionsTable.CONTENT_URI,
                "participant=? and account=? and lastmessage=? and unread=2", ZHANGSAN, LISI, "公司年会通知");
    }

    @Test
    public void messageSentWithoutConnectionIsStoredAsFailed() throws Exception {
        // The service is created but never logged in, so it has no connection when sending.
        ServiceController<CoreService> notLoggedIn = Robolectric.buildService(CoreService.class).create();

        String id = notLoggedIn.get().mSessionManager.sendMessage(WANGWU, "网络断了");

        // Both the message and its session are stored with send state 2.
        assertEquals("2", row(UserDataMeta.MessagesTable.CONTENT_URI, "packetid=?", id).get("sendState"));
        assertEquals("2", row(UserDataMeta.SessionsTable.CONTENT_URI, "participant=?", WANGWU).get("send_state"));
        // Destroying the controller runs the service's onDestroy.
        notLoggedIn.destroy();
    }

    @Test
    public void destroyingASessionRemovesItsRow() throws Exception {
        SessionManager sessions = (SessionManager) mLisi.getSessionManager();
        sessions.sendMessage(WANGWU, "在吗");
        Uri table = UserDataMeta.SessionsTable.CONTENT_URI;
        // Checked without waiting, since sending creates the session row before returning.
        assertEquals(1, count(table, "participant=?", WANGWU));

        // destroySession deletes lisi's session with wangwu from the table.
        sessions.destroySession(WANGWU);

        assertEquals(0, count(table, "participant=?", WANGWU));
    }
}
