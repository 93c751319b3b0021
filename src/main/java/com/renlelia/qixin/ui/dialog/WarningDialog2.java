package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * A warning with one button that closes the dialog and then tells the DoneDialogClickListener.
 */
public class WarningDialog2 extends Dialog {

    private final TextView mTitleView;
    private final TextView mTipView;
    private DoneDialogClickListener mListener;

    public WarningDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);
        mTitleView = (TextView) findViewById(R.id.ui_dialog_title);
        mTipView = (TextView) findViewById(R.id.ui_dialog_tip);
        findViewById(R.id.ui_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onYesClick();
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

    public void setDialogClickListener(DoneDialogClickListener listener) {
        mListener = listener;
    }
}
