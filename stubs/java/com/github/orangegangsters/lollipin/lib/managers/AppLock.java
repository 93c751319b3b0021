/*
 * Stand-in for com.github.orangegangsters.lollipin.lib.managers.AppLock (Lollipin; the served 2.0.0
 * lacks setShouldShowCancel and setBackgroundTimeout), written from the callers in ui/SettingActivity
 * and ui/cryptoguard/AppsPasswordLockActivity. A PIN lock: the PIN is kept (salted SHA-256) in the
 * app's preferences; while the lock is on, an activity that comes back after the timeout (or, after
 * the app went to the background, after the background timeout) is covered by the PIN screen.
 */
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLock {

    /** Extra of the PIN screen's intent telling which flow to run. */
    public static final String EXTRA_TYPE = "type";
    /** Flow: choose a PIN and confirm it (the lock is switched on by the caller). */
    public static final int ENABLE_PINLOCK = 0;
    /** Flow: enter the PIN to switch the lock off. */
    public static final int DISABLE_PINLOCK = 1;
    /** Flow: enter the PIN to get back into the app. */
    public static final int UNLOCK_PIN = 2;

    private static final String PREFS = "app_lock";
    private static final String KEY_PASSCODE = "passcode";
    private static final String KEY_SALT = "salt";

    private Class<? extends Activity> mLockActivity;
    private boolean mEnabled;
    private boolean mShouldShowForgot = true;
    private boolean mShouldShowCancel;
    private int mLogoId = -1;
    private long mTimeout = 10000L;
    private long mBackgroundTimeout = 60000L;
    /** When the last guarded activity paused; 0 = not since the process started. */
    private long mLastActive;
    private boolean mInBackground;
    /** The PIN screen was started and is not gone yet. */
    private boolean mLockShowing;

    AppLock() {
    }

    void setLockActivity(Class<? extends Activity> lockActivity) {
        mLockActivity = lockActivity;
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setShouldShowForgot(boolean shouldShowForgot) {
        mShouldShowForgot = shouldShowForgot;
    }

    public boolean shouldShowForgot() {
        return mShouldShowForgot;
    }

    public void setShouldShowCancel(boolean shouldShowCancel) {
        mShouldShowCancel = shouldShowCancel;
    }

    public boolean shouldShowCancel() {
        return mShouldShowCancel;
    }

    /** Drawable shown on the PIN screen; -1 for none. */
    public void setLogoId(int logoId) {
        mLogoId = logoId;
    }

    public int getLogoId() {
        return mLogoId;
    }

    /** Milliseconds an activity may stay paused inside the app before the PIN is asked again. */
    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /** Milliseconds the app may stay in the background before the PIN is asked again. */
    public void setBackgroundTimeout(long backgroundTimeout) {
        mBackgroundTimeout = backgroundTimeout;
    }

    public boolean isPasscodeSet(Context context) {
        return prefs(context).contains(KEY_PASSCODE);
    }

    /** Stores a new PIN, or removes it when null; the app counts as just unlocked. */
    public void setPasscode(Context context, String passcode) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (passcode == null) {
            editor.remove(KEY_PASSCODE).remove(KEY_SALT);
        } else {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
            editor.putString(KEY_SALT, saltText).putString(KEY_PASSCODE, hash(saltText, passcode));
        }
        editor.apply();
        setUnlocked();
    }

    public boolean checkPasscode(Context context, String passcode) {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(KEY_PASSCODE, null);
        return stored != null && passcode != null
                && stored.equals(hash(prefs.getString(KEY_SALT, ""), passcode));
    }

    /** The right PIN was entered: the timeouts count from now. */
    public void setUnlocked() {
        mLastActive = SystemClock.elapsedRealtime();
        mInBackground = false;
    }

    /** The PIN screen is gone (unlocked or not); the next due resume shows it again. */
    public void onLockScreenGone() {
        mLockShowing = false;
    }

    public void onActivityResumed(Activity activity) {
        if (!mEnabled || mLockActivity == null || mLockActivity.isInstance(activity)
                || mLockShowing || !isPasscodeSet(activity)) {
            return;
        }
        long limit = mInBackground ? mBackgroundTimeout : mTimeout;
        if (mLastActive == 0 || SystemClock.elapsedRealtime() - mLastActive >= limit) {
            Intent intent = new Intent(activity, mLockActivity);
            intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mLockShowing = true;
            activity.startActivity(intent);
        } else {
            mInBackground = false;
        }
    }

    public void onActivityPaused(Activity activity) {
        if (mLockActivity != null && mLockActivity.isInstance(activity)) {
            return;
        }
        mLastActive = SystemClock.elapsedRealtime();
    }

    public void onActivityStopped(Activity activity) {
        if (mLockActivity != null && mLockActivity.isInstance(activity)) {
            return;
        }
        mInBackground = true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(Charset.forName("UTF-8")));
            byte[] out = digest.digest(passcode.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
