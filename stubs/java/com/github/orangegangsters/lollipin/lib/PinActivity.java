/*
 * Stand-in for com.github.orangegangsters.lollipin.lib.PinActivity (Lollipin; the served 2.0.0
 * lacks the static onNotify*LifeCycle members), written from the callers in ui/WebViewActivity and
 * ui/fragment/AppsFragment: the screens the PIN lock guards report their resume, pause and stop
 * here, and a resume after the timeout brings up the PIN screen.
 */
package com.github.orangegangsters.lollipin.lib;

import android.app.Activity;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;

public class PinActivity {

    private PinActivity() {
    }

    public static void onNotifyResumeLifeCycle(Activity activity) {
        LockManager.getInstance().getAppLock().onActivityResumed(activity);
    }

    public static void onNotifyPauseLifeCycle(Activity activity) {
        LockManager.getInstance().getAppLock().onActivityPaused(activity);
    }

    public static void onNotifyStopLifeCycle(Activity activity) {
        LockManager.getInstance().getAppLock().onActivityStopped(activity);
    }
}
