/*
 * Checks the change-password dialog end to end against the stub XMPP server. A CoreHost is
 * started, its core service is bound and logged in, and the dialog fragment is shown in a bare
 * FragmentActivity. The fragment is given that service and a Handler that records the code of the
 * message it receives. A wrong old password must leave the dialog open. The right one must bring
 * MSG_PASSWORD_MODIFIED to the handler, close the dialog, and leave server credentials that accept
 * the new password and reject the old. The main looper is idled after each step so posted UI work
 * and the handler message get run.
 */
package com.renlelia.qixin.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;

import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** My name card's "modify password": the new password is set on the server, then the owner is told to log in again (100). */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordDialogTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void changesThePasswordOnTheServerAndAsksForANewLogin() throws Exception {
        ICoreService core = mHost.bind();
        // The dialog talks to the server through this service, so the zhangsan login must succeed
        // first, within the 30 passed to login.
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, mHost.login(core, "zhangsan", "Zhang2024a", 30));

        // A one-element array lets the anonymous Handler store the message code. A value of -1
        // means no message has arrived yet.
        final int[] what = {-1};
        Handler owner = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        };
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ModifyPasswordDialog fragment = ModifyPasswordDialog.create(false, 0xff1e88e5);
        // The service and the owner handler are both set before show, so they are in place when
        // the dialog is built.
        fragment.setCoreService(core);
        fragment.setHandler(owner);
        fragment.show(activity.getSupportFragmentManager(), "ModifyPasswordDialog");
        // Idling commits the fragment transaction, so getDialog returns the shown MaterialDialog.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) fragment.getDialog();
        EditText oldText = (EditText) dialog.getCustomView().findViewById(R.id.modify_password_old);
        EditText newText = (EditText) dialog.getCustomView().findViewById(R.id.modify_password_new);
        EditText confirmText = (EditText) dialog.getCustomView().findViewById(R.id.modify_password_confirm);

        // a wrong old password is refused here, nothing is sent
        oldText.setText("not-my-password");
        newText.setText("Zhang2025b");
        confirmText.setText("Zhang2025b");
        // With an old password that does not match, the dialog must still be showing after the
        // looper is idled.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // Only the old field is corrected; the new and confirm fields keep Zhang2025b from above.
        oldText.setText("Zhang2024a");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls for up to 15000 ms, idling the main looper every 20 ms so the handler can run. It
        // stops early once what[0] is no longer -1.
        long end = System.currentTimeMillis() + 15000;
        while (what[0] == -1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(ModifyPasswordDialog.MSG_PASSWORD_MODIFIED, what[0]);
        assertFalse(dialog.isShowing());
        // The server's UserAuthorization storage is read directly, so the check does not depend on
        // any client-side state.
        UserAuthorization accounts = (UserAuthorization) mHost.server.xmpp().getServerRuntimeContext()
                .getStorageProvider(UserAuthorization.class);
        assertTrue(accounts.verifyCredentials(mHost.server.jid("zhangsan"), "Zhang2025b", null));
        assertFalse(accounts.verifyCredentials(mHost.server.jid("zhangsan"), "Zhang2024a", null));
    }
}
