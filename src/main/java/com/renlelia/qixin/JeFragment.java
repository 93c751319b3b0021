package com.renlelia.qixin;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the program's fragments. Pages build themselves lazily: onFirstUserVisible runs once the
 * page is shown to the user and its view and activity exist, onUserVisible / onUserInVisible on
 * later changes of the user-visible hint (the pager adapter sets it). A rebuilt view starts over
 * with onFirstUserVisible.
 */
public abstract class JeFragment extends Fragment {
    private static final String TAG = "JeFragment";

    private boolean mIsPrepared;
    private boolean mIsFirstVisible = true;

    protected abstract void initViews();

    protected void setListeners() {
    }

    protected void initOnService() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsPrepared = true;
        if (getUserVisibleHint()) {
            dispatchUserVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (!mIsPrepared || !changed) {
            return;
        }
        if (isVisibleToUser) {
            dispatchUserVisible();
        } else if (!mIsFirstVisible) {
            onUserInVisible();
        }
    }

    private void dispatchUserVisible() {
        if (mIsFirstVisible) {
            mIsFirstVisible = false;
            onFirstUserVisible();
        } else {
            onUserVisible();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsPrepared = false;
        mIsFirstVisible = true;
    }

    /** The page is shown to the user for the first time since its view was made. */
    protected void onFirstUserVisible() {
    }

    /** The page is shown to the user again. */
    protected void onUserVisible() {
    }

    /** The page is no longer shown to the user. */
    protected void onUserInVisible() {
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(View parent, @IdRes int id) {
        return (T) parent.findViewById(id);
    }
}
