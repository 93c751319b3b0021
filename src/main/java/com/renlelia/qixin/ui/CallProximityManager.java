package com.renlelia.qixin.ui;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.renlelia.qixin.service.JeLog;

/**
 * Turns the screen off while the phone is held to the ear during a call: a proximity wake lock is
 * held between startTracking and stopTracking (where the device has such a lock).
 */
public class CallProximityManager {
    private static final String TAG = CallProximityManager.class.getSimpleName();

    private PowerManager.WakeLock mProximityWakeLock;

    public CallProximityManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            mProximityWakeLock.setReferenceCounted(false);
        }
    }

    public void startTracking() {
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            JeLog.d(TAG, "startTracking");
            mProximityWakeLock.acquire();
        }
    }

    public void stopTracking() {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            JeLog.d(TAG, "stopTracking");
            mProximityWakeLock.release();
        }
    }
}
