/*
 * Checks that a presence subscribe sent over another user's XMPP connection to Screens.LISI shows
 * on the messages tab as a validation row carrying the sender's name and an unread mark. Opening
 * that row must lead to ValidateMessageActivity, where the request is listed in the applying
 * state. The test starts and stops its own Screens, with try/finally so the host is stopped even
 * when an assertion fails.
 */
package com.renlelia.qixin.ui.messages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.XmppConnection;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ValidateMessageActivity;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend request (presence subscription) to lisi shows as a validation message. */
@RunWith(RobolectricTestRunner.class)
public class ValidateMessageTest {

    @Test
    public void friendRequestShowsAsValidationMessage() throws Exception {
        // There is no setUp in this class, so the finally block below is what stops the screens
        // and the host.
        Screens s = Screens.start();
        try {
            CoreService zhangsan = s.other("zhangsan", "Zhang2024a");
            MainActivity main = s.main(0);
            final RecyclerView list = (RecyclerView) main.findViewById(R.id.message_session_list);
            // The validation row is found by this title string, not by the sender's name.
            final String title = main.getString(R.string.validate_title);

            // A subscribe presence addressed to a user is how a friend request travels in XMPP; it
            // goes out under the sender's logged-in account.
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(Screens.LISI);
            ((XmppConnection) ICoreService.Stub.asInterface(zhangsan.onBind(new Intent())).getXmppConnection())
                    .getConnection().sendPacket(subscribe);
            // All three parts are evaluated again on each poll, so the row must show the sender's
            // name and the unread mark at the same time.
            Ui.until("validation row with the request and its unread mark", 15, () -> Screens.row(list, title) != null
                    && Screens.find(Screens.row(list, title), "张三") != null
                    && Screens.row(list, title).findViewById(R.id.session_item_unread).isShown());

            Screens.row(list, title).performClick();
            // Waits up to 5 s for the row click to start the validation screen.
            ValidateMessageActivity validate = Ui.follow(ValidateMessageActivity.class, 5);
            final ListView requests = (ListView) validate.findViewById(R.id.validate_message_list);
            Ui.until("request shown", 10, () -> Screens.row(requests, "张三") != null);
            View row = Screens.row(requests, "张三");
            // A request that has not been answered yet shows the applying state.
            assertEquals(main.getString(R.string.validate_applying),
                    ((TextView) row.findViewById(R.id.validate_item_state)).getText().toString());
        } finally {
            s.stop();
        }
    }
}
