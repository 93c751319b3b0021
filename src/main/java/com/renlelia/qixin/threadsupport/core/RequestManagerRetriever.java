/*
 * Gives each activity one RequestManager and shuts that manager down when the activity is
 * destroyed. Both fields are touched only from get, which is marked @MainThread, and from the
 * lifecycle callbacks, which the platform delivers on the main thread, so the HashMap is never
 * locked. The first get for an activity creates its manager, stores it, and makes sure the
 * singleton is registered on that activity's Application. onActivityDestroyed then removes the
 * entry and calls shutdown. If a different Application object appears, the callbacks move to it,
 * and every manager from the old application is shut down and dropped.
 */
package com.renlelia.qixin.threadsupport.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.app.FragmentActivity;

import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one RequestManager per activity and shuts it down when the activity is destroyed.
 */
public class RequestManagerRetriever implements Application.ActivityLifecycleCallbacks {

    /**
     * The single process-wide instance. Every caller goes through getInstance, so the map and the
     * registration below are shared by all of them.
     */
    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();

    /**
     * Holds a strong reference to each activity until its destroy callback arrives. Without that
     * callback registered, this map would keep dead activities alive.
     */
    private final Map<Activity, RequestManager> mManagers = new HashMap<>();
    /**
     * The Application this object is registered on for lifecycle callbacks. It is null until the
     * first stored manager, and it is compared by reference so registration happens once per
     * Application object.
     */
    private Application mRegisteredOn;

    public static RequestManagerRetriever getInstance() {
        return INSTANCE;
    }

    @MainThread
    public RequestManager get(FragmentActivity activity) {
        Preconditions.checkNotNull(activity);
        RequestManager manager = mManagers.get(activity);
        if (manager == null) {
            manager = new RequestManager();
            // Managers for finishing or destroyed activities are never put in the map. No destroy
            // callback would remove them, so each such call returns a new, already shut-down
            // manager.
            if (activity.isFinishing() || activity.isDestroyed()) {
                // too late for work: everything it is given ends cancelled
                manager.shutdown();
                return manager;
            }
            Application application = activity.getApplication();
            // Repeated gets under the same Application skip this block, so the callbacks are
            // registered only once.
            if (mRegisteredOn != application) {
                if (mRegisteredOn != null) {
                    // another application object (a new process under test): its activities are gone
                    mRegisteredOn.unregisterActivityLifecycleCallbacks(this);
                    for (RequestManager old : mManagers.values()) {
                        old.shutdown();
                    }
                    mManagers.clear();
                }
                // Without this registration, onActivityDestroyed never fires and entries in
                // mManagers are never shut down or removed.
                application.registerActivityLifecycleCallbacks(this);
                mRegisteredOn = application;
            }
            mManagers.put(activity, manager);
        }
        return manager;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing before shutdown means a later get for the same activity cannot return this
        // stopped manager. Activities that never had a manager give null here and are ignored.
        RequestManager manager = mManagers.remove(activity);
        if (manager != null) {
            manager.shutdown();
        }
    }

    /**
     * The remaining callbacks are empty because only destruction ends a manager.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
