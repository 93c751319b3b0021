package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;

/**
 * Bar of the call screen with the mute and speaker toggles. A tap flips a toggle and reports its
 * new state; lightSpeakerBtn() shows the speaker state without reporting it.
 */
public class DialerCallBar extends LinearLayout implements View.OnClickListener {

    /**
     * Told when the user flips a toggle.
     */
    public interface OnDialActionListener {
        void mute(boolean isMuteMode);

        void hangFree(boolean isSpeakerMode);
    }

    private final View mMuteBtn;
    private final View mSpeakerBtn;
    private OnDialActionListener mListener;

    public DialerCallBar(Context context) {
        this(context, null);
    }

    public DialerCallBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.widget_dialer_call_bar, this, true);
        mMuteBtn = findViewById(R.id.call_bar_mute);
        mSpeakerBtn = findViewById(R.id.call_bar_speaker);
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
    }

    public void setOnDialActionListener(OnDialActionListener listener) {
        mListener = listener;
    }

    /** Shows the speaker as on or off. */
    public void lightSpeakerBtn(boolean isSpeakerOn) {
        mSpeakerBtn.setSelected(isSpeakerOn);
    }

    @Override
    public void onClick(View v) {
        boolean on = !v.isSelected();
        v.setSelected(on);
        if (mListener == null) {
            return;
        }
        if (v == mMuteBtn) {
            mListener.mute(on);
        } else if (v == mSpeakerBtn) {
            mListener.hangFree(on);
        }
    }
}
