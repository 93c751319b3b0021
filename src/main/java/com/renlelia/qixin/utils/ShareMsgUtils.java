/*
 * Builds a plain-text send intent carrying a link and wraps it in the system chooser. It then
 * starts the chooser, showing a toast when no app can take the intent.
 */
package com.renlelia.qixin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Toast;

/**
 * Sharing through the system's share sheet.
 */
public class ShareMsgUtils {

    private ShareMsgUtils() {
    }

    /** Offers the link to the apps that take text. */
    public static void shareURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null url is sent as empty text rather than as a missing extra.
        intent.putExtra(Intent.EXTRA_TEXT, url == null ? "" : url);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_to));
        // Outside an activity there is no task to start into, so the chooser needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.share_no_app, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
