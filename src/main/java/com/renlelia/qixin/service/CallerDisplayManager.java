/*
 * Attaches one PhoneStateListener to the system telephony service when constructed. While it stays
 * attached, it writes a debug log with the incoming number whenever the device line starts
 * ringing. stopTelephoneListen detaches that same listener instance.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renlelia.qixin.service.aidl.ICallerDisplayManager;

/**
 * Follows the phone's own (GSM) line while the service runs and logs who calls on it;
 * stopTelephoneListen() ends that (MainActivity, on logout).
 */
public class CallerDisplayManager implements ICallerDisplayManager {

    private static final String TAG = CallerDisplayManager.class.getSimpleName();

    private final TelephonyManager mTelephonyManager;
    /**
     * Only the RINGING state is logged; idle and off-hook transitions pass through without effect.
     */
    private final PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                JeLog.d(TAG, "phone line rings: " + incomingNumber);
            }
        }
    };

    public CallerDisplayManager(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null on a device without telephony. In that case nothing is
        // registered, and stopTelephoneListen later does nothing.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void stopTelephoneListen() {
        if (mTelephonyManager != null) {
            // LISTEN_NONE given with the same listener object cancels its registration; passing a
            // different instance would leave this one registered.
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
