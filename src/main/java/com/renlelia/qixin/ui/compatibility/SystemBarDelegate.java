package com.renlelia.qixin.ui.compatibility;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.renlelia.qixin.R;

/**
 * Colours the status bar of one activity and tells how tall the system bars are.
 * Colouring needs API 21; on API 19-20 the status bar is made translucent and the screen puts its
 * own view below it.
 */
public class SystemBarDelegate {
    private static final String TAG = "SystemBarDelegate";

    private final Activity mActivity;
    private final int mDefaultSystembarColor;

    public SystemBarDelegate(Activity activity) {
        mActivity = activity;
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        mDefaultSystembarColor = a.getColor(0, 0xff000000);
        a.recycle();
    }

    public void setStatusBarColor(int color) {
        Window window = mActivity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** The theme's colorPrimaryDark, the status bar colour the screens start with. */
    public int getDefaultSystembarColor() {
        return mDefaultSystembarColor;
    }

    /**
     * @param withActionBar also count the action bar below the status bar
     * @return pixels the content must keep free at the top
     */
    public int getPixelInsetTop(boolean withActionBar) {
        int inset = 0;
        int id = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            inset = mActivity.getResources().getDimensionPixelSize(id);
        }
        if (withActionBar) {
            TypedValue tv = new TypedValue();
            if (mActivity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                inset += TypedValue.complexToDimensionPixelSize(tv.data, mActivity.getResources().getDisplayMetrics());
            }
        }
        return inset;
    }
}
