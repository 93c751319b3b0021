package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.view.View;

/**
 * A warning with one button that closes the dialog and then tells the DoneDialogClickListener.
 */
public class WarningDialog2 extends WarningDialog {

    private DoneDialogClickListener mListener;

    public WarningDialog2(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onYesClick();
                }
            }
        });
    }

    public void setDialogClickListener(DoneDialogClickListener listener) {
        mListener = listener;
    }
}
