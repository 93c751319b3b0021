package com.renlelia.qixin.service;

import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a manager wait for one JSONRPCCaller answer on its own (background) thread.
 */
class SyncRpcListener implements JSONRPCCaller.OnRPCJsonRequestListener {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile String mResult;
    private volatile int mErrorCode;

    @Override
    public void onRequestSuccess(String result) {
        mResult = result;
        mDone.countDown();
    }

    @Override
    public void onRequestFailed(JeJSONRPCException ex) {
        JeLog.w("SyncRpcListener", "request failed: " + ex.getMessage());
        mErrorCode = ex.getErrorCode();
        mDone.countDown();
    }

    /** The result text, or null on an error or when none came within 15 s. */
    String await() {
        try {
            mDone.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }

    /** The server's error code once await returned null after a failure; 0 otherwise. */
    int errorCode() {
        return mErrorCode;
    }
}
