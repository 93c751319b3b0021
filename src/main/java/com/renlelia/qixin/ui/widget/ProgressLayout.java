package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Container that shows a spinner in place of its children until the content is ready. It starts
 * with the spinner; showContent() brings the children back with the visibility they had,
 * showProgress() hides them behind the spinner again.
 */
public class ProgressLayout extends FrameLayout {

    private final ProgressBar mProgressBar;
    /** Visibility of each child while the spinner hides it. */
    private final Map<View, Integer> mHidden = new HashMap<>();
    private boolean mShowingProgress = true;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // inflated children come after the spinner; it must stay on top
        mProgressBar.bringToFront();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mShowingProgress && child != mProgressBar && mProgressBar != null) {
            hide(child);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mHidden.remove(child);
    }

    public void showProgress() {
        if (mShowingProgress) {
            return;
        }
        mShowingProgress = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgressBar) {
                hide(child);
            }
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        if (!mShowingProgress) {
            return;
        }
        mShowingProgress = false;
        mProgressBar.setVisibility(View.GONE);
        for (Map.Entry<View, Integer> entry : mHidden.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        mHidden.clear();
    }

    private void hide(View child) {
        mHidden.put(child, child.getVisibility());
        child.setVisibility(View.GONE);
    }
}
