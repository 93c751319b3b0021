package com.renlelia.qixin.testing;

import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for one JSONRPCCaller answer: keep a strong reference while the caller runs. */
public class Rpc implements JSONRPCCaller.OnRPCJsonRequestListener {

    private final CountDownLatch mDone = new CountDownLatch(1);
    public volatile String result;
    public volatile JeJSONRPCException error;

    @Override
    public void onRequestSuccess(String result) {
        this.result = result;
        mDone.countDown();
    }

    @Override
    public void onRequestFailed(JeJSONRPCException ex) {
        this.error = ex;
        mDone.countDown();
    }

    /** Waits up to 10 s; returns this. */
    public Rpc await() throws InterruptedException {
        if (!mDone.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no JSON-RPC answer");
        }
        return this;
    }
}
