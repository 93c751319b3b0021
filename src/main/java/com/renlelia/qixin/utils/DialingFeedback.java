package com.renlelia.qixin.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.renlelia.qixin.service.JeLog;

/**
 * Key feedback of the dial pads: the key's DTMF tone while the ringer is normal, a short vibration
 * while it is on vibrate. Between resume() and pause() it holds a tone generator.
 */
public class DialingFeedback {
    private static final String TAG = "DialingFeedback";

    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_VOLUME = 80;
    private static final long VIBRATE_MS = 30;

    private final Context mContext;
    /** Tones go to the call's voice stream instead of the DTMF stream. */
    private final boolean mInCall;
    /** The AudioManager ringer mode the feedback follows; owners refresh it before each key. */
    public int mRingerMode;
    private ToneGenerator mToneGenerator;

    public DialingFeedback(Context context, boolean inCall) {
        mContext = context.getApplicationContext();
        mInCall = inCall;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mRingerMode = audioManager != null ? audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
    }

    public void resume() {
        if (mToneGenerator == null) {
            try {
                mToneGenerator = new ToneGenerator(mInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF,
                        TONE_VOLUME);
            } catch (RuntimeException e) {
                JeLog.w(TAG, "no tone generator: " + e.getMessage());
                mToneGenerator = null;
            }
        }
    }

    public void pause() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /** @param toneType a ToneGenerator DTMF tone */
    public void giveFeedback(int toneType) {
        if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            if (mToneGenerator != null) {
                mToneGenerator.startTone(toneType, TONE_LENGTH_MS);
            }
        } else if (mRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }
}
