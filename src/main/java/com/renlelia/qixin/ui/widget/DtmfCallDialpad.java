package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;

/**
 * Key pad shown during a call to send DTMF: digits, * and #. Each tap is reported with its
 * KeyEvent key code and DTMF tone.
 */
public class DtmfCallDialpad extends LinearLayout implements View.OnClickListener {

    /**
     * Told of each key.
     */
    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    private OnDialKeyListener mListener;

    public DtmfCallDialpad(Context context) {
        this(context, null);
    }

    public DtmfCallDialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_dtmf_dialpad, this, true);
        for (int id : Dialpad.KEY_IDS) {
            View key = findViewById(id);
            if (key != null) {
                key.setOnClickListener(this);
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = Dialpad.indexOf(v.getId());
        if (index >= 0 && mListener != null) {
            mListener.onTrigger(Dialpad.KEY_CODES[index], Dialpad.KEY_TONES[index]);
        }
    }
}
