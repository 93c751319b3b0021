/*
 * Turns notification click broadcasts into activity launches. The broadcast action chooses the
 * target activity and any extras, with the main screen as the default, and the launch falls back
 * to the main activity if the chosen one cannot be found. It also records in JeApplication that
 * startup came from a notification.
 */
package com.renlelia.qixin;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Intent intentActivity = new Intent();
        String targetActivity = MainActivity.class.getName();

        // The launch goes through the application context, which is not an activity, so NEW_TASK
        // is required.
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JeLog.d(TAG, "NotificationBroadcastReceiver, action " + action);
        // Actions are matched exactly. An action matching none of these branches opens
        // MainActivity with no extras.
        if (action.equals("com.renlelia.qixin.conference")) {
            targetActivity = ConfOperationActivity.class.getName();

            intentActivity.putExtra("view_flag", ConfOperationActivity.CONF_BACK_TO_MAIN);
            intentActivity.putExtra("isFromConfList", true);
        } else if (action.equals("com.renlelia.qixin.missPhone")) {
            intentActivity.putExtra("FragmentTabPos", 1); // the phone tab (call logs)
        } else if (action.equals("com.renlelia.qixin.callingPhone")) {
            targetActivity = InCallActivity.class.getName();
        } else if (action.equals("com.renlelia.qixin.unReadMessage")) {
            // Tab position 0 is the first tab, used for unread messages.
            intentActivity.putExtra("FragmentTabPos", 0);
        } else if (action.equals("com.renlelia.qixin.main")) {
            targetActivity = MainActivity.class.getName();
        }
        // The flag is set for every action, except when the stored start mode equals 12.
        if (SharePrefUtils.getStartModeFromPreferece(context)!= 12) {
            JeApplication.mStartFromNotification = true;
        }
        JeLog.v(TAG, "targetActivity:" + targetActivity);
        try {
            intentActivity.setComponent(new ComponentName(context.getPackageName(), targetActivity));
            context.getApplicationContext().startActivity(intentActivity);
        }catch (ActivityNotFoundException e){
            intentActivity.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
            context.getApplicationContext().startActivity(intentActivity);
        }

    }
}
