/*
 * Opens the colleague card, the phone-book card, the customer-service card and the call-details
 * screen directly with the extras their callers pass, while the host is logged in as the first
 * test user. Each test gets a fresh CoreHost that is started and logged in by setUp and stopped by
 * tearDown. The phone-book test fills the shared PhoneBook rows and waits for the main screen's
 * import. The call-details test waits for soft-phone registration and places real calls against
 * the host's PBX module.
 */
package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.LocalContactManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.PhoneBook;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.chat.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.pbx.PbxModule;

/** Name cards and call details, opened with their callers' extras while zhangsan is logged in. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    /**
     * JID of the colleague whose card and call history the tests check.
     */
    private static final String LISI = "lisi@127.0.0.1";

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        // Login needs the server address found first, then the bound core service.
        mHost = CoreHost.start();
        mHost.findServer();
        mHost.login(mHost.bind(), "zhangsan", "Zhang2024a");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void colleagueCardShowsTheColleagueAndOpensTheChat() {
        // The card reads only the jid extra to pick the colleague.
        OfficeVcardActivity card = Robolectric.buildActivity(OfficeVcardActivity.class,
                new Intent(mHost.app, OfficeVcardActivity.class).putExtra("jid", LISI)).setup().get();
        assertEquals("李四", ((TextView) card.findViewById(R.id.person_vcard_name)).getText().toString());
        // The info cells are filled after setup by posted work, so the looper is run before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 of the info list is the cell carrying the phone number.
        View cell = ((ViewGroup) card.findViewById(R.id.person_vcard_info)).getChildAt(1);
        assertEquals("13800000002", ((TextView) cell.findViewById(R.id.phone_number_text)).getText().toString());

        card.findViewById(R.id.person_vcard_send).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // A chat_type of 1 is what the card puts on the chat Intent. The default of 0 would show
        // the extra was missing.
        assertEquals(1, chat.getIntExtra("chat_type", 0));
    }

    @Test
    public void phoneBookCardListsTheContactsNumbers() throws Exception {
        // Clears rows left by other tests, since ROWS is static.
        PhoneBook.ROWS.clear();
        // Both rows share contact id 77, so they are one person with two numbers.
        PhoneBook.ROWS.add(new String[] { "77", "王医生", "13900000000", "1" });
        PhoneBook.ROWS.add(new String[] { "77", "王医生", "020-12345678", "1" });
        // Registers PhoneBook under the contacts authority so the app's ContactsContract queries
        // reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // the main screen imports the phone book (LoadLocalContactsTask)
        Robolectric.buildActivity(MainActivity.class).setup();
        final LocalContactManager local = (LocalContactManager) mHost.bind().getLocalContactManager();
        // Two imported entries means one per PhoneBook row.
        Ui.until("phone book imported", 20, () -> local.getLocalContacts().size() == 2);

        // For a phone-book card the jid extra is the contact id, not an XMPP address.
        PersonalVcardActivity card = Robolectric.buildActivity(PersonalVcardActivity.class,
                new Intent(mHost.app, PersonalVcardActivity.class).putExtra("jid", "77")).setup().get();
        assertEquals("王医生", ((TextView) card.findViewById(R.id.person_vcard_name)).getText().toString());
        // One info cell per number of contact 77.
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.person_vcard_info)).getChildCount());
    }

    @Test
    public void customerServiceCardShowsTheAccountAndItsPage() {
        CustomerServiceVcardActivity card = Robolectric.buildActivity(CustomerServiceVcardActivity.class,
                new Intent(mHost.app, CustomerServiceVcardActivity.class)
                        .putExtra("jid", "customerservice@jepublic.127.0.0.1").putExtra("url", mHost.server.httpUrl() + "/cs.html"))
                .setup().get();
        assertEquals("在线客服", ((TextView) card.findViewById(R.id.pa_vcard_name)).getText().toString());
        // With the url extra present, the web-page entry is visible.
        assertEquals(View.VISIBLE, card.findViewById(R.id.pa_vcard_web).getVisibility());
    }

    /** Calls the number with zhangsan's soft-phone; nobody is on line there, so the call ends at once. */
    private static void call(final ISipPhoneManager sip, String number, String name, String jid) throws Exception {
        // makeCall returns true once the call is placed.
        assertTrue(sip.makeCall(number, name, null, jid, number));
        // Nobody answers, so the test waits for the call to end before placing the next one.
        Ui.until("call over", 10, () -> !sip.isCalling());
    }

    @Test
    public void callDetailsListTheCallsWithThatPerson() throws Exception {
        // the main screen registers the soft-phone
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first user's extension must be registered with the PBX before any call can go out.
        Ui.until("registered", 20, () -> PbxModule.pbx(mHost.server).isRegistered("8001"));
        ISipPhoneManager sip = mHost.bind().getSipPhoneManager();
        call(sip, "8002", "李四", LISI);
        call(sip, "8002", "李四", LISI);
        // The third call goes to another number, so only two of the three calls belong to the
        // colleague.
        call(sip, "8003", "王五", "wangwu@127.0.0.1");

        CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class,
                new Intent(mHost.app, CallDetailsActivity.class).putExtra("callName", "李四").putExtra("callNum", "8002")
                        .putExtra("callJid", LISI).putExtra("groupId", "").putExtra("callType", 1)).setup().get();
        // The call list is filled after setup, so the looper is run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李四", ((TextView) details.findViewById(R.id.call_details_name)).getText().toString());
        // Two entries, the two calls to the colleague's number. The call to the other number is
        // left out.
        assertEquals(2, ((ListView) details.findViewById(R.id.call_details_list)).getAdapter().getCount());
    }
}
