package com.renlelia.qixin.threadsupport.core;

import android.support.annotation.WorkerThread;

/**
 * The work a Request runs on a worker thread; its result goes to the request's target.
 * @param <T> type of the result
 */
public interface Task<T> {

    @WorkerThread
    T doInBackground();
}
