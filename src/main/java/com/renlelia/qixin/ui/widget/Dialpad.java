package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;

/**
 * Dial pad of the phone and conference tabs: digits, *, #, call and delete. Each tap is reported
 * with its KeyEvent key code and the DTMF tone to play (TONE_NONE for call and delete); a long
 * press on 0, * or delete is reported as such instead of a tap (the owner turns them into "+", ","
 * and "clear").
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /** Tone type of keys that make no sound. */
    public static final int TONE_NONE = 501;

    /** Key view ids and, at the same index, their key codes and tones. */
    static final int[] KEY_IDS = {
            R.id.dialpad_key_zero, R.id.dialpad_key_one, R.id.dialpad_key_two, R.id.dialpad_key_three,
            R.id.dialpad_key_four, R.id.dialpad_key_five, R.id.dialpad_key_six, R.id.dialpad_key_seven,
            R.id.dialpad_key_eight, R.id.dialpad_key_nine, R.id.dialpad_key_star, R.id.dialpad_key_pound,
            R.id.dialpad_key_call, R.id.dialpad_key_delete
    };
    static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
            KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_DEL
    };
    static final int[] KEY_TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P,
            TONE_NONE, TONE_NONE
    };

    /**
     * Told of each key.
     */
    public interface OnDialKeyListener {
        /** A key was tapped. */
        void onTrigger(int keyCode, int dialTone);

        /** 0, * or delete was held. */
        void onLongPressed(int keyCode);
    }

    private OnDialKeyListener mListener;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_dialpad, this, true);
        for (int id : KEY_IDS) {
            View key = findViewById(id);
            if (key != null) {
                key.setOnClickListener(this);
                key.setOnLongClickListener(this);
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = indexOf(v.getId());
        if (index >= 0 && mListener != null) {
            mListener.onTrigger(KEY_CODES[index], KEY_TONES[index]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int index = indexOf(v.getId());
        if (index < 0) {
            return false;
        }
        int keyCode = KEY_CODES[index];
        if (keyCode != KeyEvent.KEYCODE_0 && keyCode != KeyEvent.KEYCODE_STAR && keyCode != KeyEvent.KEYCODE_DEL) {
            return false;
        }
        if (mListener != null) {
            mListener.onLongPressed(keyCode);
        }
        return true;
    }

    static int indexOf(int viewId) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == viewId) {
                return i;
            }
        }
        return -1;
    }
}
