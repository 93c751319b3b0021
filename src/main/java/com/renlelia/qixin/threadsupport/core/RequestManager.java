package com.renlelia.qixin.threadsupport.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.renlelia.qixin.threadsupport.target.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the requests of one activity on worker threads and hands each result back on the main
 * thread. Once the activity is destroyed the manager is shut down: queued requests are dropped and
 * running ones end with onCanceled instead of onFinished.
 */
public class RequestManager {
    public static final String TAG = "RequestManager";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadGlide-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Requests queued or running, with their futures; touched on the main thread only. */
    private final Map<Request, Future<?>> mRequests = new HashMap<>();
    /** Running requests whose target was taken by another request: they are recycled unseen. */
    private final Set<Request> mDetached = new HashSet<>();
    private volatile boolean mShutdown;

    RequestManager() {
    }

    /**
     * Starts a request for the task; it runs once {@link Request#forTarget(Target)} binds it.
     */
    @MainThread
    public Request doInBackground(String name, Task task) {
        return Request.acquire(name, task, this);
    }

    /**
     * Runs the task now; nobody is told of its result.
     */
    @MainThread
    public void doInBackgroundWithoutTarget(String name, Task task) {
        addTask(Request.acquire(name, task, this));
    }

    @MainThread
    void addTask(final Request request) {
        if (mShutdown) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.onResponded();
                }
            });
            return;
        }
        mRequests.put(request, EXECUTOR.submit(request));
    }

    @WorkerThread
    void respondForRequest(final Request request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mRequests.remove(request);
                if (mDetached.remove(request)) {
                    request.recycle();
                } else {
                    request.onResponded();
                }
            }
        });
    }

    public boolean isShutdown() {
        return mShutdown;
    }

    /**
     * Takes the target's request away from it.
     * @return true if that request was already running, false if it had not started
     */
    @MainThread
    Boolean clear(Target target) {
        Request request = target.getRequest();
        Future<?> future = request == null ? null : mRequests.remove(request);
        if (future == null) {
            return Boolean.FALSE;
        }
        request.clear();
        if (future.cancel(false)) {
            request.recycle();
            return Boolean.FALSE;
        }
        request.cancel();
        mDetached.add(request);
        return Boolean.TRUE;
    }

    /**
     * The activity is gone: queued requests never run, running ones end cancelled.
     */
    @MainThread
    void shutdown() {
        mShutdown = true;
        for (Map.Entry<Request, Future<?>> entry : mRequests.entrySet()) {
            if (entry.getValue().cancel(false)) {
                entry.getKey().onResponded();
            } else {
                entry.getKey().cancel();
            }
        }
        mRequests.clear();
    }
}
