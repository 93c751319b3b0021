package com.renlelia.qixin.ui.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;

/**
 * What ModifyPasswordDialog and ServerSettingDialog share: made with a light or dark theme and an
 * accent colour, shown as a MaterialDialog of a title and a view with OK (the dialog's own,
 * onPositive; it does not close by itself) and Cancel (closes it).
 */
public abstract class AccentDialogFragment extends DialogFragment {

    private static final String ARG_DARK_THEME = "dark_theme";
    private static final String ARG_ACCENT_COLOR = "accent_color";

    /**
     * @param darkTheme   dark dialog instead of light
     * @param accentColor colour of the buttons
     */
    protected static <T extends AccentDialogFragment> T withArgs(T dialog, boolean darkTheme, int accentColor) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_DARK_THEME, darkTheme);
        args.putInt(ARG_ACCENT_COLOR, accentColor);
        dialog.setArguments(args);
        return dialog;
    }

    protected MaterialDialog.Builder builder(int title, View view) {
        Bundle args = getArguments();
        int accentColor = args.getInt(ARG_ACCENT_COLOR);
        return new MaterialDialog.Builder(getActivity())
                .theme(args.getBoolean(ARG_DARK_THEME) ? Theme.DARK : Theme.LIGHT)
                .title(title)
                .customView(view, true)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .positiveColor(accentColor)
                .negativeColor(accentColor)
                .widgetColor(accentColor)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
    }
}
