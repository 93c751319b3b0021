/*
 * Thin wrappers over Activity.startActivity: skip2Activity starts the target and finishes the
 * caller, so Back does not return to it, while showActivity and finishActivity each do just one of
 * the two.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Moving between screens: skip2Activity leaves the current screen, showActivity keeps it below.
 */
public class ActivityUtils {

    public static void skip2Activity(Activity activity, Class<?> target) {
        skip2Activity(activity, new Intent(activity, target));
    }

    public static void skip2Activity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.finish();
    }

    public static void showActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }
}
