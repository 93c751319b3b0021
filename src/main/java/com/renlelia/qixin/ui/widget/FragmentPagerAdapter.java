/*
 * Reuses fragments by tag and applies page changes in batches. The ViewPager first calls
 * startUpdate, then instantiateItem and destroyItem, which gather add, attach and detach steps in
 * one pending transaction. setPrimaryItem moves the menu and user-visible flags to the shown
 * fragment, and finishUpdate commits the batch right away. Tags combine the container id with the
 * position, so a recreated pager finds its earlier fragments again.
 */
package com.renlelia.qixin.ui.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that keeps one fragment per page (detached, not destroyed, when the page leaves)
 * and tells the fragments which one the user sees through setUserVisibleHint, which starts each
 * JeFragment's lazy loading.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private static final String TAG = "FragmentPagerAdapter";

    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem and destroyItem during one update; it is null after finishUpdate
     * until the next change starts a new one.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * Fragment that now has the menu and user-visible flags set; it is null until the first
     * setPrimaryItem.
     */
    private Fragment mCurrentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment of a page. */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        // Tags are built from the container id, so a container without one could not find its
        // fragments again.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        // A fragment found under the tag is attached again with its state, so getItem is called
        // only when no fragment has that tag.
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // New pages start hidden, so only the primary item reports itself as visible.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // The commit runs now so that isViewFromObject can match each fragment's view;
            // allowing state loss lets it run even after state has been saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeFragmentName(int viewId, int position) {
        // For example, container id 100 and position 2 give "android:switcher:100:2".
        return "android:switcher:" + viewId + ":" + position;
    }
}
