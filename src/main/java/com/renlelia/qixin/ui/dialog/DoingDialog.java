/*
 * Shows a wait dialog with an optional title and a text. setTitle and setTip store their value and
 * also update the view when it already exists, and onCreateView applies the stored values, so the
 * setters work before or after the dialog is shown.
 */
package com.renlelia.qixin.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * "Please wait" dialog: a spinner with a title and a text, closed by its owner when the work ends.
 */
public class DoingDialog extends DialogFragment {

    /**
     * Kept so a view created later still shows values set before it existed.
     */
    private String mTitle;
    private String mTip;

    public DoingDialog() {
    }

    public void setTitle(String title) {
        mTitle = title;
        View view = getView();
        if (view != null) {
            showTitle(view);
        }
    }

    public void setTip(String tip) {
        mTip = tip;
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.tip)).setText(tip);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title bar is only removed in dialog mode.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_doing, container, false);
        showTitle(view);
        ((TextView) view.findViewById(R.id.tip)).setText(mTip);
        return view;
    }

    private void showTitle(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(mTitle);
        // A null or empty title hides the title view instead of leaving an empty line.
        titleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
    }
}
