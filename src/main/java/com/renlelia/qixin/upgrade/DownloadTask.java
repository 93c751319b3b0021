/*
 * Downloads an upgrade package over HTTP on a background thread and turns each AsyncTask stage
 * into a message for DownloadTaskHandler. onPreExecute posts MSG_START, and doInBackground streams
 * the body into a file, publishing a percent whenever it changes. onProgressUpdate forwards each
 * percent as MSG_PROGRESS, and onPostExecute maps the returned path to MSG_DONE or a null result
 * to MSG_FAILED. The handler is the only link to the screen; the task itself keeps just the
 * application context.
 */
package com.renlelia.qixin.upgrade;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's package into the upgrade folder and reports to its handler:
 * MSG_START, MSG_PROGRESS (arg1 = percent, -1 when the size is unknown), then MSG_DONE (obj =
 * the file's path) or MSG_FAILED.
 */
public class DownloadTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = DownloadTask.class.getSimpleName();

    private static final int TIMEOUT_MS = 30000;

    private final Context mContext;
    private final DownloadTaskHandler mHandler;
    private final String mUrl;
    private final String mVersion;

    public DownloadTask(Context context, DownloadTaskHandler handler, String url, String version) {
        // Keeps only the application context, used here for the cache folder, so the running task
        // holds no screen.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mUrl = url;
        mVersion = version;
    }

    @Override
    protected void onPreExecute() {
        mHandler.sendEmptyMessage(DownloadTaskHandler.MSG_START);
    }

    @Override
    protected String doInBackground(Void... params) {
        if (TextUtils.isEmpty(mUrl)) {
            JeLog.e(TAG, "no download url");
            return null;
        }
        File dir = new File(PathUtils.UPGRADE_FILE_DIR);
        // Falls back to the app's cache folder when the upgrade folder neither exists nor can be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = mContext.getCacheDir();
        }
        // An empty version gives qixin_new.apk; an existing file of the same name is overwritten.
        File apk = new File(dir, "qixin_" + (TextUtils.isEmpty(mVersion) ? "new" : mVersion) + ".apk");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JeLog.e(TAG, "download " + mUrl + " answered " + conn.getResponseCode());
                return null;
            }
            // getContentLength gives -1 when the server sends no length, which makes every
            // published percent -1.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(apk);
            byte[] buf = new byte[8192];
            long done = 0;
            // Starts at -2, a value percent never takes, so the first chunk always publishes.
            int lastPercent = -2;
            int n;
            while ((n = in.read(buf)) > 0) {
                // A cancelled task returns null, and AsyncTask then calls onCancelled instead of
                // onPostExecute, so no MSG_FAILED is sent.
                if (isCancelled()) {
                    return null;
                }
                out.write(buf, 0, n);
                done += n;
                // Computed in long: with total 2,000,000 and done 8,192 it gives 0, and at done
                // 1,000,000 it gives 50.
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    publishProgress(percent);
                }
            }
            return apk.getAbsolutePath();
        } catch (Exception e) {
            JeLog.e(TAG, "download " + mUrl + " failed: " + e.getMessage());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mHandler.obtainMessage(DownloadTaskHandler.MSG_PROGRESS, values[0], 0).sendToTarget();
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            mHandler.sendEmptyMessage(DownloadTaskHandler.MSG_FAILED);
        } else {
            mHandler.obtainMessage(DownloadTaskHandler.MSG_DONE, path).sendToTarget();
        }
    }
}
