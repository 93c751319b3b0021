/*
 * Turns a WebView download request into an ACTION_VIEW intent for the link and lets whichever app
 * handles that URL take over; if no app can, the request is only logged.
 */
package com.renlelia.qixin.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.renlelia.qixin.service.JeLog;

/**
 * Hands files a page links to over to the system (browser or download manager).
 */
public class JeDownloadListener implements DownloadListener {
    private static final String TAG = "JeDownloadListener";

    private final Context mContext;

    public JeDownloadListener(Context context) {
        mContext = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the stored context may not be an activity, and starting an
        // activity from any other context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            JeLog.w(TAG, "nothing can open " + url);
        }
    }
}
