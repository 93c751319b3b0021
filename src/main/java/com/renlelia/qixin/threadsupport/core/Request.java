/*
 * Wraps a Task so it runs on a worker thread and hands its result to a Target. Instances come from
 * a static pool through acquire and are bound with forTarget. forTarget detaches any earlier
 * request on that target and queues this one with the RequestManager. run executes the task,
 * stores the result and calls respondForRequest. onResponded then reports finish or cancel to the
 * target, but only while the target still points at this request; it unlinks the target and
 * returns the instance to the pool. The cancel flag changes only which target callback is used:
 * the shown run does not check it.
 */
package com.renlelia.qixin.threadsupport.core;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pools;

import com.renlelia.qixin.threadsupport.target.Target;
import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

public class Request implements Runnable {
    public static final String TAG = "Request";

    /**
     * Atomic, so a cancel() from one thread is seen by isCancelled on another without locking.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private String mName;
    private Target mTarget;
    private Task mTask;
    private Object mTaskResult;
    private RequestManager mRequestManager;

    private Request(){

    }

    /**
     * Shared by every Request: acquire takes instances from it and recycle puts them back.
     */
    private static final Pools.Pool<Request> REQUEST_POOL = new RequestPool<>(50);

    private void init(Task task, RequestManager requestManager, String name){
        mTask = Preconditions.checkNotNull(task);
        mRequestManager = Preconditions.checkNotNull(requestManager);
        mName = Preconditions.checkNotNull(name);
    }

    /**
     * Reuses a pooled instance when one is free, otherwise creates one; init then stores all three
     * arguments through Preconditions.checkNotNull.
     */
    public static Request acquire(String name, Task mdefBgTask, RequestManager requestManager) {
        Request request = REQUEST_POOL.acquire();
        if(request == null){
            request = new Request();
        }
        request.init(mdefBgTask,requestManager,name);
        return request;
    }


    @Override
    @WorkerThread
    public void run() {
        if(mTask != null){
            onBeforeRunTask(mTask);
            // The result is kept in a field so that onResponded can deliver it later, after the
            // manager responds.
            mTaskResult = mTask.doInBackground();
            OnAfterRunTask(mTask);
        }
    }

    protected void onAdded(){

    }

    protected void onRemoved(Boolean wasRunning){

    }

    @WorkerThread
    protected void onBeforeRunTask(Task mTask){

    }

    @WorkerThread
    protected void OnAfterRunTask(@NonNull Task mTask) {
        // Only hands this request back to the manager; the target is not touched on the worker
        // thread.
        mRequestManager.respondForRequest(this);
    }

    /**
     * Identity test that keeps stale requests quiet: if A is bound to target T and then B is bound
     * to T, T.getRequest() is B, so A's later responses neither notify nor unlink T.
     */
    public final boolean isEqualsRequestAttachedInTarget(@Nullable Target target){
        return target != null && target.getRequest() != null && this == target.getRequest();
    }

    public final void onResponded() {
        // A cancelled request, or one whose manager has shut down, reports onCanceled instead of
        // delivering mTaskResult.
        if(isCancelled() || mRequestManager.isShutdown()){
            if(isEqualsRequestAttachedInTarget(mTarget)){
                mTarget.onCanceled();
            }
        }else if(isEqualsRequestAttachedInTarget(mTarget)){
            if(mTarget != null) {
                mTarget.onFinished(mTaskResult);
            }
        }

        // Unlinks only when the target still holds this request, so a newer request on the same
        // target stays attached.
        if(isEqualsRequestAttachedInTarget(mTarget)) {
            mTarget.setRequest(null);
        }

        // After this the instance belongs to the pool again and may be handed out by the next
        // acquire.
        recycle();
    }

    public void clear() {
        if(mRequestManager != null && mTarget != null){
            mTarget.onCleared();
        }
    }

    @MainThread
    public void recycle(){
        mName = "recycled_request";
        mTarget = null;
        mRequestManager = null;
        mTaskResult = null;
        // Resets the flag so that a reused instance starts uncancelled.
        mCancelled.compareAndSet(true,false);
        REQUEST_POOL.release(this);
    }

    public final void cancel(){
        mCancelled.set(true);
    }

    public final boolean isCancelled(){
        return mCancelled.get();
    }

    @MainThread
    public <Y extends Target> Y forTarget(Y y) {
        if(y == null){
            throw new IllegalArgumentException("You must pass in a non null Target");
        }
        Request requestForTarget = y.getRequest();
        if(requestForTarget != null){
            Boolean runningRemoved = mRequestManager.clear(y);
            requestForTarget.onRemoved(runningRemoved);
        }

        y.setName(mName);
        y.setRequest(this);

        mTarget = y;
        // Needs mRequestManager set, so it only works on a request from acquire that has not yet
        // been recycled.
        mRequestManager.addTask(this);
        onAdded();
        return y;
    }

    @Override
    public String toString() {
        return "Request{" +
                "name='" + mName + "' " +
                super.toString() +
                ", target='" + mTarget + "' }";
    }
}
