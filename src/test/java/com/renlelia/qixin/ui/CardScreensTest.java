package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Name cards and call details, opened with their callers' extras while zhangsan is logged in. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    private static final String LISI = "lisi@127.0.0.1";

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        final CountDownLatch found = new CountDownLatch(1);
        JeApplication.mServerAddr.request(mHost.app, new ServerAddr.ResponseListener() {
            public void onSussess() {
                found.countDown();
            }

            public void onFailure(JeJSONRPCException error) {
            }
        });
        assertTrue(found.await(10, TimeUnit.SECONDS));
        ICoreService core = mHost.bind();
        SharePrefUtils.saveUserToPreference(mHost.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(mHost.app, "Zhang2024a");
        int result = new LoginAsyncTask(mHost.app).execute(core).get(30, TimeUnit.SECONDS);
        if (result != 3) {
            result = new LoginAsyncTask(mHost.app).execute(core).get(30, TimeUnit.SECONDS);
        }
        assertEquals(3, result);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void colleagueCardShowsTheColleagueAndOpensTheChat() {
        OfficeVcardActivity card = Robolectric.buildActivity(OfficeVcardActivity.class,
                new Intent(mHost.app, OfficeVcardActivity.class).putExtra("jid", LISI)).setup().get();
        assertEquals("李四", ((TextView) card.findViewById(R.id.person_vcard_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        View cell = ((ViewGroup) card.findViewById(R.id.person_vcard_info)).getChildAt(1);
        assertEquals("13800000002", ((TextView) cell.findViewById(R.id.phone_number_text)).getText().toString());

        card.findViewById(R.id.person_vcard_send).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("chat_type", 0));
    }

    @Test
    public void phoneBookCardListsTheContactsNumbers() {
        ContentValues row = new ContentValues();
        row.put("jid", "77");
        row.put("name", "王医生");
        row.put("phonenum", "13900000000");
        mHost.app.getContentResolver().insert(UserDataMeta.LocalContactTable.CONTENT_URI, row);
        row.put("phonenum", "02012345678");
        mHost.app.getContentResolver().insert(UserDataMeta.LocalContactTable.CONTENT_URI, row);

        PersonalVcardActivity card = Robolectric.buildActivity(PersonalVcardActivity.class,
                new Intent(mHost.app, PersonalVcardActivity.class).putExtra("jid", "77")).setup().get();
        assertEquals("王医生", ((TextView) card.findViewById(R.id.person_vcard_name)).getText().toString());
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.person_vcard_info)).getChildCount());
    }

    @Test
    public void customerServiceCardShowsTheAccountAndItsPage() {
        CustomerServiceVcardActivity card = Robolectric.buildActivity(CustomerServiceVcardActivity.class,
                new Intent(mHost.app, CustomerServiceVcardActivity.class)
                        .putExtra("jid", "customerservice@jepublic.127.0.0.1").putExtra("url", mHost.server.httpUrl() + "/cs.html"))
                .setup().get();
        assertEquals("在线客服", ((TextView) card.findViewById(R.id.pa_vcard_name)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.pa_vcard_web).getVisibility());
    }

    @Test
    public void callDetailsListTheCallsWithThatPerson() {
        insertCall(LISI, "1700000000000");
        insertCall(LISI, "1700000100000");
        insertCall("wangwu@127.0.0.1", "1700000200000");

        CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class,
                new Intent(mHost.app, CallDetailsActivity.class).putExtra("callName", "李四").putExtra("callNum", "8002")
                        .putExtra("callJid", LISI).putExtra("groupId", "").putExtra("callType", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李四", ((TextView) details.findViewById(R.id.call_details_name)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.call_details_list)).getAdapter().getCount());
    }

    private void insertCall(String jid, String start) {
        ContentValues call = new ContentValues();
        call.put("call_user", jid);
        call.put("call_num", "8002");
        call.put("call_type", 1);
        call.put("data_type", 0);
        call.put("starttime", start);
        call.put("call_duration", "125000");
        mHost.app.getContentResolver().insert(UserDataMeta.ConverseLogTable.CONTENT_URI, call);
    }
}
