/*
 * Lets the user edit the inner and outer server addresses and the port, prefilled from the
 * preferences. The positive button trims the entries, rejects the case where both addresses are
 * empty, and lets Utils.validateIPAddr reject bad values; in both cases the dialog stays open. The
 * dialog then closes. Changed values are saved, and the user is sent back to login through the
 * host activity when it implements CallBack.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * Edits the server addresses (inner and outer) and the port. A change is saved and the user has to
 * log in again on the new server, which the host activity (a CallBack) does.
 */
public class ServerSettingDialog extends AccentDialogFragment {

    /**
     * The host activity.
     */
    public interface CallBack {
        /** Log out and go to the login screen. */
        void fallbackToLogin();
    }

    /**
     * @param darkTheme   dark dialog instead of light
     * @param accentColor colour of the buttons
     */
    public static ServerSettingDialog create(boolean darkTheme, int accentColor) {
        // Returns a new dialog set up by withArgs with the theme and the button colour.
        return withArgs(new ServerSettingDialog(), darkTheme, accentColor);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_server_setting, null);
        final EditText inIpText = (EditText) view.findViewById(R.id.server_setting_in_ip);
        final EditText outIpText = (EditText) view.findViewById(R.id.server_setting_out_ip);
        final EditText portText = (EditText) view.findViewById(R.id.server_setting_port);
        // The old values are kept to decide on confirmation whether anything changed.
        final String oldInIp = SharePrefUtils.getEimInIp(getActivity());
        final String oldOutIp = SharePrefUtils.getEimOutIp(getActivity());
        // The port is stored as a number and compared as text; for example, a stored 5222 becomes
        // "5222".
        final String oldPort = String.valueOf(SharePrefUtils.getXmppPort(getActivity()));
        inIpText.setText(oldInIp);
        outIpText.setText(oldOutIp);
        portText.setText(oldPort);

        return builder(R.string.server_setting_title, view)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String inIp = inIpText.getText().toString().trim();
                        String outIp = outIpText.getText().toString().trim();
                        String port = portText.getText().toString().trim();
                        // One address is enough; only both empty is refused, and the dialog stays
                        // open.
                        if (inIp.isEmpty() && outIp.isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.server_address_empty), 0).show();
                            return;
                        }
                        // Any value this check rejects leaves the dialog open with the user's
                        // entries.
                        if (!Utils.validateIPAddr(getActivity(), inIp, outIp, port)) {
                            return;
                        }
                        // Once validation passes, the dialog closes whether or not anything
                        // changed.
                        dialog.dismiss();
                        // Unchanged entries after trimming save nothing and keep the session; for
                        // example, " 5222 " equals a stored 5222.
                        if (oldInIp.equals(inIp) && oldOutIp.equals(outIp) && oldPort.equals(port)) {
                            return;
                        }
                        // The port is parsed only after validateIPAddr has accepted it.
                        SharePrefUtils.saveSrvToPreference(getActivity(), inIp, outIp, Integer.parseInt(port));
                        // A host that does not implement CallBack only gets the new values saved,
                        // with no forced login.
                        if (getActivity() instanceof CallBack) {
                            ((CallBack) getActivity()).fallbackToLogin();
                        }
                    }
                })
                .build();
    }
}
