/*
 * Shows a form for the old password, the new one and its confirmation, and sends the change to the
 * XMPP server. The positive button checks the three fields in order and calls changePassword only
 * when all of them pass. changePassword disables the button and runs the request as a background
 * task through ThreadGlide, whose result comes back to a SimpleTarget. The owner must call
 * setCoreService before the user confirms, since the task reaches the connection through it.
 * setHandler is optional; when set, the handler receives MSG_PASSWORD_MODIFIED after a successful
 * change.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.XmppConnection;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Changes the user's login password: old password (checked against the saved one), new password
 * twice. The change goes to the XMPP server (in-band registration, XEP-0077); on success the owner's
 * handler gets message 100 and sends the user back to the login screen.
 */
public class ModifyPasswordDialog extends AccentDialogFragment {
    private static final String TAG = "ModifyPasswordDialog";

    /** Sent to the owner's handler once the password was changed: log in again. */
    public static final int MSG_PASSWORD_MODIFIED = 100;

    /**
     * The background task gets the XMPP connection through this, so it must be set before the user
     * confirms.
     */
    private ICoreService mCoreService;
    /**
     * Optional: when null, a successful change only shows the toast and closes the dialog.
     */
    private Handler mHandler;

    /**
     * @param darkTheme   dark dialog instead of light
     * @param accentColor colour of the buttons
     */
    public static ModifyPasswordDialog create(boolean darkTheme, int accentColor) {
        // Returns a new dialog set up by withArgs with the theme and the button colour.
        return withArgs(new ModifyPasswordDialog(), darkTheme, accentColor);
    }

    public void setCoreService(ICoreService coreService) {
        mCoreService = coreService;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_password, null);
        final EditText oldText = (EditText) view.findViewById(R.id.modify_password_old);
        final EditText newText = (EditText) view.findViewById(R.id.modify_password_new);
        final EditText confirmText = (EditText) view.findViewById(R.id.modify_password_confirm);

        return builder(R.string.modify_password_title, view)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String oldPassword = oldText.getText().toString();
                        String newPassword = newText.getText().toString();
                        // The checks run in this order and stop at the first failure: the old
                        // password must equal the locally saved one, the new one must not be
                        // empty, and the confirmation must match. For example, a wrong old
                        // password and an empty new one show only the wrong-old-password message.
                        if (!oldPassword.equals(SharePrefUtils.getPassword(getActivity()))) {
                            Toast.makeText(getActivity(), R.string.modify_password_old_wrong, 0).show();
                        } else if (TextUtils.isEmpty(newPassword)) {
                            Toast.makeText(getActivity(), R.string.modify_password_new_empty, 0).show();
                        } else if (!newPassword.equals(confirmText.getText().toString())) {
                            Toast.makeText(getActivity(), R.string.modify_password_mismatch, 0).show();
                        } else {
                            // Only reached when all three checks pass.
                            changePassword(dialog, newPassword);
                        }
                    }
                })
                .build();
    }

    private void changePassword(final MaterialDialog dialog, final String newPassword) {
        // Disabled while the request runs so a second tap cannot start a second change; it is
        // enabled again only on failure.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        ThreadGlide.with(getActivity()).doInBackground("modifyPasswordTask", new Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                try {
                    XMPPConnection connection = ((XmppConnection) mCoreService.getXmppConnection()).getConnection();
                    // A missing or unauthenticated connection fails at once, without sending
                    // anything to the server.
                    if (connection == null || !connection.isAuthenticated()) {
                        return Boolean.FALSE;
                    }
                    // Changes the password over the logged-in session; a refusal from the server
                    // throws and is caught by the second catch below.
                    new AccountManager(connection).changePassword(newPassword);
                    return Boolean.TRUE;
                } catch (RemoteException e) {
                    JeLog.e(TAG, "no service: " + e.getMessage());
                } catch (Exception e) {
                    JeLog.e(TAG, "change refused: " + e.getMessage());
                }
                // Both caught failures end here, so the target sees FALSE for a service failure as
                // well as for a refused change.
                return Boolean.FALSE;
            }
        }).forTarget(new SimpleTarget<Boolean>() {
            @Override
            public void onFinished(Boolean changed) {
                super.onFinished(changed);
                // Boolean.TRUE.equals treats a null result as a failure.
                if (Boolean.TRUE.equals(changed)) {
                    Toast.makeText(dialog.getContext(), R.string.modify_password_relogin, 0).show();
                    dialog.dismiss();
                    if (mHandler != null) {
                        // The owner reacts to this message by sending the user back to the login
                        // screen.
                        mHandler.sendEmptyMessage(MSG_PASSWORD_MODIFIED);
                    }
                } else {
                    Toast.makeText(dialog.getContext(), R.string.modify_password_failed, 0).show();
                    // Lets the user correct the fields and try again.
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                }
            }
        });
    }
}
