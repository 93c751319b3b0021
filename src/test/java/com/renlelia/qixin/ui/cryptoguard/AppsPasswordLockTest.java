package com.renlelia.qixin.ui.cryptoguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.PinActivity;
import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.renlelia.qixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The apps password: set a PIN on the PIN screen, leave the app for longer than the background
 * timeout, and the guarded screen is covered by the PIN screen until the right PIN is entered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPasswordLockTest {

    private static final int[] DIGITS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3,
            R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};

    private static void type(Activity pinScreen, String pin) {
        for (char c : pin.toCharArray()) {
            pinScreen.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private static AppsPasswordLockActivity start(Intent intent) {
        return Robolectric.buildActivity(AppsPasswordLockActivity.class, intent).setup().get();
    }

    @Test
    public void pinScreenGuardsTheAppAfterTheBackgroundTimeout() {
        // registered as SettingActivity.startAppsPasswordLockService does it
        LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(RuntimeEnvironment.getApplication(), AppsPasswordLockActivity.class);
        AppLock appLock = lockManager.getAppLock();
        appLock.setTimeout(10000L);
        appLock.setBackgroundTimeout(60000L);

        // settings: type 0 sets the PIN, entered twice; on RESULT_OK the lock is switched on
        Intent enable = new Intent(RuntimeEnvironment.getApplication(), AppsPasswordLockActivity.class);
        enable.putExtra("type", 0);
        AppsPasswordLockActivity setup = start(enable);
        type(setup, "1234");
        type(setup, "1234");
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        appLock.enable();

        // a guarded screen goes to the background and comes back after more than 60 s
        Activity guarded = Robolectric.buildActivity(Activity.class).setup().get();
        PinActivity.onNotifyResumeLifeCycle(guarded);
        assertNull(shadowOf(guarded).getNextStartedActivity());
        PinActivity.onNotifyPauseLifeCycle(guarded);
        PinActivity.onNotifyStopLifeCycle(guarded);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        PinActivity.onNotifyResumeLifeCycle(guarded);

        Intent shown = shadowOf(guarded).getNextStartedActivity();
        assertEquals(AppsPasswordLockActivity.class.getName(), shown.getComponent().getClassName());

        // a wrong PIN keeps the PIN screen, the right one opens the app
        AppsPasswordLockActivity lock = start(shown);
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.ui_pin_wrong), ((TextView) lock.findViewById(R.id.pin_title)).getText().toString());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
    }
}
