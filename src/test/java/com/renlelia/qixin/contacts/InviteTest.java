/*
 * Checks the two invite IQs over a logged-in XMPP connection. A GET of InvitePeopleQuery reports,
 * for each phone number, whether it is registered, and a SET of InviteUsersRequest invites
 * contacts. setUp logs in as zhangsan before it takes the Smack connection out of the bound core
 * service, and tearDown stops the host after each test. The single test also checks that inviting
 * turns an unregistered number into a registered one.
 */
package com.renlelia.qixin.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlelia.qixin.pktextension.InvitePeopleQuery;
import com.renlelia.qixin.pktextension.InviteUsersRequest;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.XmppConnection;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The utility IQs (answers read by SrvUtilsExtProvider) against the stand-in's users. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private CoreHost mHost;
    private XMPPConnection mConnection;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        ICoreService core = mHost.bind();
        mHost.login(core, "zhangsan", "Zhang2024a");
        // The connection is read only after mHost.login, and the cast relies on the core handing
        // back an XmppConnection.
        mConnection = ((XmppConnection) core.getXmppConnection()).getConnection();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Sends the query as a GET and waits up to 10000 ms. It fails with the answer's text when the
     * answer is not an InvitePeopleQuery; a null answer fails too, printed as "null".
     */
    private InvitePeopleQuery askRegistered(String... phones) {
        IQ answer = Utils.syncSendIQ(mConnection, new InvitePeopleQuery(phones), IQ.Type.GET, 10000);
        assertTrue(String.valueOf(answer), answer instanceof InvitePeopleQuery);
        return (InvitePeopleQuery) answer;
    }

    @Test
    public void registeredNumbersAreToldAndAnUnregisteredOneIsInvited() throws Exception {
        InvitePeopleQuery registered = askRegistered("13800000002", "13900000009");
        assertEquals(Boolean.TRUE, registered.getRet().get("13800000002"));
        assertEquals(Boolean.FALSE, registered.getRet().get("13900000009"));

        InviteUsersRequest invite = new InviteUsersRequest();
        invite.addContactPerson(new ContactPerson("李宁", "13800000002"));
        invite.addContactPerson(new ContactPerson("钱七", "13900000009"));
        IQ answer = Utils.syncSendIQ(mConnection, invite, IQ.Type.SET, 10000);

        // only the one not registered is invited
        List<ContactPerson> invited = ((InviteUsersRequest) answer).getContactPersons();
        assertEquals(1, invited.size());
        assertEquals("钱七", invited.get(0).getName());
        assertEquals("13900000009", invited.get(0).getAuthPhone());
        // The invite creates the user on the server with status inactive, and a fresh query then
        // counts that number as registered.
        assertEquals("inactive", mHost.server.findUser("13900000009").getString("status"));
        assertEquals(Boolean.TRUE, askRegistered("13900000009").getRet().get("13900000009"));
    }
}
