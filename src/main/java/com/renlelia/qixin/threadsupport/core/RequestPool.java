package com.renlelia.qixin.threadsupport.core;

import android.support.v4.util.Pools;

/**
 * Pool of reusable requests, safe to use from any thread.
 */
public class RequestPool<T> extends Pools.SynchronizedPool<T> {

    public RequestPool(int maxPoolSize) {
        super(maxPoolSize);
    }
}
