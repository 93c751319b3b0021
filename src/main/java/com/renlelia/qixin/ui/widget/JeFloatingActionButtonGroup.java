package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Column of floating action buttons (its JeFloatingActionButton children). A tap on a button is
 * reported to the listeners; tied to a pager, the group hides itself on the excluded pages.
 */
public class JeFloatingActionButtonGroup extends LinearLayout {

    /**
     * Told which button was tapped.
     */
    public interface OnFabSelectedListener {
        void onFabSelected(JeFloatingActionButton fab);
    }

    private final Set<Integer> mExcludeIndexes = new HashSet<>();
    private final List<OnFabSelectedListener> mListeners = new ArrayList<>();

    public JeFloatingActionButtonGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public JeFloatingActionButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof JeFloatingActionButton) {
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnFabSelectedListener listener : new ArrayList<>(mListeners)) {
                        listener.onFabSelected((JeFloatingActionButton) v);
                    }
                }
            });
        }
    }

    /** The group is hidden while the pager shows this page. */
    public void addExcludeIndex(int index) {
        mExcludeIndexes.add(index);
    }

    /**
     * Follows the pager's page: hidden on the excluded pages, shown on the others.
     * @param dragFrameLayout the layer holding the group; the group does not change it
     */
    public void setupWithViewPager(ViewPager viewPager, DragFrameLayout dragFrameLayout) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setVisibility(mExcludeIndexes.contains(position) ? View.GONE : View.VISIBLE);
            }
        });
        setVisibility(mExcludeIndexes.contains(viewPager.getCurrentItem()) ? View.GONE : View.VISIBLE);
    }

    public void addOnFabSelectedListener(OnFabSelectedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
