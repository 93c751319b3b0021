/*
 * Checks public accounts through CoreService against the test server's public-account module.
 * setUp logs in first and only then adds a listener, so accounts delivered during login leave
 * nothing in the queue. The listener puts received messages and change types into one blocking
 * queue. Tests make the server act through PublicModule, poll that queue with a 10-second limit
 * and then check the stored accounts, sessions and messages. A poll that times out returns null,
 * so the assertion or cast that follows fails.
 */
package com.renlelia.qixin.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.PushMessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.pub.PublicModule;

/** Public accounts through CoreService against the stand-in's jepublic service. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountTest {

    private static final String NEWS = "news@jepublic.127.0.0.1";

    private CoreHost mHost;
    private IPublicAccountManager mManager;
    private PublicModule mService;
    /**
     * One queue holds both kinds of event: a TextMessage for a pushed message and an Integer
     * change type for an account change; each test casts according to what it expects next.
     */
    private final BlockingQueue<Object> mHeard = new LinkedBlockingQueue<Object>();

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        ICoreService core = mHost.bind();
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, mHost.login(core, "zhangsan", "Zhang2024a", 60));
        mManager = core.getPublicAccountManager();
        mManager.addMessageListener(new PushMessageListener() {
            @Override
            public void onRecvMessage(TextMessage message) {
                mHeard.add(message);
            }

            @Override
            public void onPublicAccountChanged(int type) {
                mHeard.add(type);
            }
        });
        // A handle on the server's public-account module, used to push messages and change or
        // delete accounts.
        mService = PublicModule.of(mHost.server);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void accountsArriveAtLoginAndTheirPushesBecomeSessions() throws Exception {
        PublicAccount news = PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccount(NEWS);
        assertEquals("企业新闻", news.getName());
        assertEquals(1, news.getStatus());
        // Login stored both accounts that the server lists.
        assertEquals(2, PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccountJids().size());

        mService.pushMessage("news", "zhangsan", "年会通知：周五下午三点");

        // The message comes in on another thread; polling blocks until it is queued or 10 seconds
        // pass.
        TextMessage message = (TextMessage) mHeard.poll(10, TimeUnit.SECONDS);
        assertEquals("年会通知：周五下午三点", message.getBody());
        // The push also created or updated a session for the account, with the body as its last
        // message.
        assertEquals("年会通知：周五下午三点", lastMessage(NEWS));
        assertTrue(MessageHelper.getHelperInstance(mHost.app).isMessagePacketIdExist(message.getPacketId()));
    }

    @Test
    public void aConsultAnswerIsKeptButItsAcknowledgementIsNot() throws Exception {
        String service = "customerservice@jepublic.127.0.0.1";
        mService.consultAnswer("customerservice", "zhangsan", "已为您转接人工客服", true);
        // The first answer carries the true flag. The next assertions expect that neither the
        // listener nor the session sees it, only the second answer.
        mService.consultAnswer("customerservice", "zhangsan", "您好，请问有什么可以帮您？", false);

        TextMessage message = (TextMessage) mHeard.poll(10, TimeUnit.SECONDS);
        assertEquals("您好，请问有什么可以帮您？", message.getBody());
        assertEquals("您好，请问有什么可以帮您？", lastMessage(service));
    }

    @Test
    public void anAccountDeletedOnTheServerGoesAndTheListenerHearsType3() throws Exception {
        mService.deleteAccount("news");

        // The int 3 is boxed to an Integer, which equals the change type the listener queued.
        assertEquals(3, mHeard.poll(10, TimeUnit.SECONDS));
        assertNull(PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccount(NEWS));
        assertFalse(PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccountJids().contains(NEWS));
    }

    @Test
    public void aChangedAccountIsStoredAndRenamesItsSession() throws Exception {
        // The first push creates the session that the rename must reach; the poll drains its
        // message so the next poll sees the change type.
        mService.pushMessage("news", "zhangsan", "第一期");
        mHeard.poll(10, TimeUnit.SECONDS);
        // Renames the first entry in the server's account list, which the assertions take to be
        // the news account.
        mHost.server.data().getJSONArray("publicAccounts").getJSONObject(0).put("name", "集团新闻");

        mService.changeAccount("news", 1);

        // Type 1 is the change type that the rename test expects to hear.
        assertEquals(1, mHeard.poll(10, TimeUnit.SECONDS));
        assertEquals("集团新闻", PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccount(NEWS).getName());
        assertEquals("集团新闻", SessionHelper.getHelperInstance(mHost.app).getSessionNameByJID(NEWS));
    }

    @Test
    public void fetchingSomeAccountsStoresTheServersAnswer() throws Exception {
        // Removes the account locally so the fetch below has to store it again from the server's
        // answer.
        PublicAccountHelper.getHelperInstance(mHost.app).removePublicAccount(NEWS);

        mManager.getPublicAccounts(Collections.singletonList(NEWS), 2);

        // The description is not set in this test, so it comes from the server's record.
        assertEquals("公司新闻与通知", PublicAccountHelper.getHelperInstance(mHost.app).getPublicAccount(NEWS).getDescription());
    }

    /**
     * Reads the last message of the session with this participant from the sessions table; returns
     * null when no session row exists and closes the cursor either way.
     */
    private String lastMessage(String participant) {
        Cursor cursor = mHost.app.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                new String[] {"lastmessage"}, "participant=?", new String[] {participant}, null);
        String last = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return last;
    }
}
