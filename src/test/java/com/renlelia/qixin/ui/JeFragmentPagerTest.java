package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.ui.widget.FragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's tabs build themselves lazily: a page's onFirstUserVisible runs once, when the
 * pager first shows it, later changes give onUserVisible / onUserInVisible.
 */
@RunWith(RobolectricTestRunner.class)
public class JeFragmentPagerTest {

    public static class Page extends JeFragment {
        int first;
        int visible;
        int invisible;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected void initViews() {
        }

        @Override
        protected void onFirstUserVisible() {
            first++;
        }

        @Override
        protected void onUserVisible() {
            visible++;
        }

        @Override
        protected void onUserInVisible() {
            invisible++;
        }
    }

    public static class TabsActivity extends FragmentActivity {
        final Page[] pages = {new Page(), new Page()};
        ViewPager pager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new ViewPager(this);
            pager.setId(View.generateViewId());
            setContentView(pager);
            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return pages[position];
                }

                @Override
                public int getCount() {
                    return pages.length;
                }
            });
        }
    }

    @Test
    public void onlyTheShownPageLoadsAndLaterSwitchesAreReported() {
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        Page first = activity.pages[0];
        Page second = activity.pages[1];
        // both pages exist (the pager keeps a neighbour), only the shown one has loaded
        assertEquals(1, first.first);
        assertEquals(0, second.first);

        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, second.first);
        assertEquals(1, first.invisible);

        activity.pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.first);
        assertEquals(1, first.visible);
        assertEquals(1, second.invisible);
    }
}
