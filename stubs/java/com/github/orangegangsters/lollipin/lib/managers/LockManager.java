/*
 * Stand-in for com.github.orangegangsters.lollipin.lib.managers.LockManager (Lollipin; the served
 * 2.0.0 lacks members the program calls), written from the callers in ui/SettingActivity: holds the
 * one AppLock and the activity that asks for the PIN.
 */
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;

public class LockManager<T extends Activity> {

    private static final LockManager<?> INSTANCE = new LockManager<>();

    private final AppLock mAppLock = new AppLock();

    @SuppressWarnings("unchecked")
    public static <T extends Activity> LockManager<T> getInstance() {
        return (LockManager<T>) INSTANCE;
    }

    /**
     * Names the PIN screen shown when the lock is due. Whether the lock is on is set separately
     * with {@link AppLock#enable()} / {@link AppLock#disable()}.
     */
    public void enableAppLock(Context context, Class<T> lockActivity) {
        mAppLock.setLockActivity(lockActivity);
    }

    public AppLock getAppLock() {
        return mAppLock;
    }
}
