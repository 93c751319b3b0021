package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * A warning with one button. The button closes the dialog, or runs the listener given with
 * setOnClickListener instead (which then closes it itself).
 */
public class WarningDialog extends Dialog {

    private final TextView mTitleView;
    private final TextView mTipView;
    private View.OnClickListener mListener;

    public WarningDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);
        // as wide as the other dialogs: a floating window would wrap the text to its button's width
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTitleView = (TextView) findViewById(R.id.dialog_title);
        mTipView = (TextView) findViewById(R.id.dialog_tip);
        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTip(String tip) {
        mTipView.setText(tip);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
