package com.renlelia.qixin.utils;

import android.app.Activity;
import android.view.View;

/**
 * View lookups.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /** The activity's view with that id, or null when the activity is gone. */
    public static View findViewById(Activity activity, int id) {
        return activity == null ? null : activity.findViewById(id);
    }
}
