package com.renlelia.qixin;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.renlelia.qixin.ui.compatibility.SystemBarDelegate;

/**
 * Base of the program's screens. A screen builds itself through initViews / initActionBar /
 * setListeners, calling them itself (some only once the service is bound, then initOnService).
 * After onCreate the system bar hook for the running API level is called with the screen's
 * SystemBarDelegate.
 */
public abstract class JeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "JeActivity";

    private SystemBarDelegate mSystemBarDelegate;

    protected abstract void initViews();

    protected abstract void initActionBar();

    protected void setListeners() {
    }

    protected void initOnService() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            fitContentViewInSysBarV21(getSystemBarDelegate());
        } else if (Build.VERSION.SDK_INT >= 19) {
            fitContentViewInSysBarV19(getSystemBarDelegate());
        }
    }

    /** API 21 and above; the content view exists. */
    protected void fitContentViewInSysBarV21(SystemBarDelegate systemBarDelegate) {
    }

    /** API 19 and 20; the content view exists. */
    protected void fitContentViewInSysBarV19(SystemBarDelegate systemBarDelegate) {
    }

    private SystemBarDelegate getSystemBarDelegate() {
        if (mSystemBarDelegate == null) {
            mSystemBarDelegate = new SystemBarDelegate(this);
        }
        return mSystemBarDelegate;
    }

    public void setStatusBarColor(int color) {
        getSystemBarDelegate().setStatusBarColor(color);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(@IdRes int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(View parent, @IdRes int id) {
        return (T) parent.findViewById(id);
    }

    /**
     * Makes an action bar custom view take the whole bar: full width and no content insets.
     */
    protected void enforceCustomViewMatchActionbar(View customView) {
        ViewGroup.LayoutParams lp = customView.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            customView.setLayoutParams(lp);
        }
        ViewParent parent = customView.getParent();
        if (parent instanceof Toolbar) {
            ((Toolbar) parent).setContentInsetsAbsolute(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
