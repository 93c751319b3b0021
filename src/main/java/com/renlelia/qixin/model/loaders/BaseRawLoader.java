/*
 * Caches the last result in mData and runs the support-library loader lifecycle around it.
 * onStartLoading registers the content observers once, redelivers the cached result, and forces a
 * load when content changed or nothing is cached. deliverResult swaps in new data and hands
 * superseded results to onReleaseResources. onReset unregisters the observer and releases the
 * cache.
 */
package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader whose subclass computes the result itself in loadInBackground; it reloads when any of
 * the given provider URIs changes.
 */
public abstract class BaseRawLoader<D> extends AsyncTaskLoader<D> {
    /**
     * ForceLoadContentObserver calls onContentChanged, which reloads when the loader is started
     * and otherwise marks the change for takeContentChanged.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final Uri[] mUris;
    private D mData;
    /**
     * Keeps registration to once per start/reset cycle, so repeated starts do not add the observer
     * again.
     */
    private boolean mObserving;

    public BaseRawLoader(Context context, Uri[] uris) {
        super(context);
        mUris = uris;
    }

    @Override
    public abstract D loadInBackground();

    /**
     * Called on the main thread for a result that is no longer delivered or kept.
     */
    protected abstract void onReleaseResources(D data);

    @Override
    public void deliverResult(D data) {
        // A result that arrives after reset has no receiver, so it is released at once.
        if (isReset()) {
            onReleaseResources(data);
            return;
        }
        D old = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old result is released only after the new one is delivered. It is not released when
        // the same object is delivered again, as onStartLoading does with mData.
        if (old != null && old != data) {
            onReleaseResources(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            for (Uri uri : mUris) {
                getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
            }
            mObserving = true;
        }
        if (mData != null) {
            deliverResult(mData);
        }
        // A null cached result counts as none, so a loader whose load returned null loads again on
        // every start.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        // Cancels any running load first; onCanceled then releases that load's result.
        onStopLoading();
        if (mObserving) {
            // One observer object was registered for every URI, so a single unregister removes it
            // from all of them.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }
}
