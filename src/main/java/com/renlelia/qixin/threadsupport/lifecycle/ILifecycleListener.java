package com.renlelia.qixin.threadsupport.lifecycle;

/**
 * Lifecycle of the activity or fragment a request belongs to.
 */
public interface ILifecycleListener {

    void onStart();

    void onStop();

    void onDestroy();
}
