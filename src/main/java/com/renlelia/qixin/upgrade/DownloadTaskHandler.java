/*
 * Runs on the main looper and turns DownloadTask's messages into UI. MSG_START opens a horizontal
 * 0 to 100 progress dialog when the context is a live Activity, and otherwise shows a toast.
 * MSG_PROGRESS updates the dialog. MSG_DONE and MSG_FAILED both dismiss it; the first then opens
 * the installer and the second shows a failure toast. mProgressDialog is the only state, and it is
 * non-null only between MSG_START and the final message on an Activity context.
 */
package com.renlelia.qixin.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.widget.Toast;

import java.io.File;

/**
 * Shows a DownloadTask's progress (a progress dialog when the context is a screen) and opens
 * the system installer on the downloaded package.
 */
public class DownloadTaskHandler extends Handler {
    private static final String TAG = DownloadTaskHandler.class.getSimpleName();

    public static final int MSG_START = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_DONE = 3;
    public static final int MSG_FAILED = 4;

    private final Context mContext;
    private ProgressDialog mProgressDialog;

    public DownloadTaskHandler(Context context) {
        // The main looper makes dialog and toast calls run on the UI thread, whichever thread
        // built the handler.
        super(Looper.getMainLooper());
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMessage(mContext.getString(R.string.downloading));
                    mProgressDialog.setMax(100);
                    // Not cancelable, so the dialog stays until MSG_DONE or MSG_FAILED dismisses
                    // it.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                } else {
                    Toast.makeText(mContext, R.string.downloading, android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            case MSG_PROGRESS:
                if (mProgressDialog != null) {
                    // A negative arg1 (unknown size) switches the bar to indeterminate; a later
                    // non-negative one switches it back.
                    mProgressDialog.setIndeterminate(msg.arg1 < 0);
                    if (msg.arg1 >= 0) {
                        mProgressDialog.setProgress(msg.arg1);
                    }
                }
                break;
            case MSG_DONE:
                dismiss();
                install((String) msg.obj);
                break;
            case MSG_FAILED:
                dismiss();
                Toast.makeText(mContext, R.string.download_failed, android.widget.Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void dismiss() {
        // The Activity cast is reached only when a dialog exists, and MSG_START creates one only
        // for an Activity context; the window of a destroyed Activity is not touched.
        if (mProgressDialog != null && mProgressDialog.isShowing()
                && !((Activity) mContext).isDestroyed()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private void install(String path) {
        JeLog.i(TAG, "downloaded: " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets the start work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // no installer, or file uris not allowed on this system: say where the file is
            JeLog.e(TAG, "cannot open the installer: " + e.getMessage());
            Toast.makeText(mContext, mContext.getString(R.string.download_done, path),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
