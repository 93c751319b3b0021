/*
 * Uploads a file to the file server as a raw POST body with its details in the query string, and
 * copies files while keeping their modification time. upload2Srv takes the server address from the
 * loaded configuration or the stored one, and adds the user name and download token from the
 * preferences. It then streams the file and reports success as HTTP 200. It blocks on network I/O,
 * so it has to run off the main thread.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends log archives, crash reports and database copies to the company's file server.
 */
public class LogReportUtils {

    private static final String TAG = "LogReportUtils";

    /** Path under the file server's base URL (ServerAddr "eimfs.baseUrl") that takes reports. */
    public static final String UPLOAD_PATH = "/upload/log";

    private static final int TIMEOUT_MS = 30 * 1000;

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // Nested try blocks close the output and then the input even when copying throws; the
        // modification time is copied only after a successful copy.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                Utils.copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        dst.setLastModified(src.lastModified());
    }

    /**
     * Posts the file's bytes to the file server: POST &lt;eimfs.baseUrl&gt;/upload/log with the query
     * type (1 logs, 2 database), name, user, token and the extra params. Runs on the calling
     * thread; true when the server answered 200.
     */
    public static boolean upload2Srv(Context context, File file, int type, Map<String, String> params) {
        if (file == null || !file.isFile()) {
            JeLog.w(TAG, "nothing to upload: " + file);
            return false;
        }
        String base = fileServerUrl(context);
        if (TextUtils.isEmpty(base)) {
            JeLog.w(TAG, "no file server known, upload of " + file.getName() + " skipped");
            return false;
        }
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("type", String.valueOf(type));
        query.put("name", file.getName());
        query.put("user", SharePrefUtils.getUsername(context));
        query.put("token", PrefUtils.getDownloadToken(context));
        if (params != null) {
            // Extra params are added last, so a key such as type or name in them replaces the
            // standard value.
            query.putAll(params);
        }
        // trimSlash drops one trailing slash from the base, so appending UPLOAD_PATH gives no
        // double slash.
        String url = Utils.getUrlWithParams(trimSlash(base) + UPLOAD_PATH, query);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the file without buffering it in memory; the body must
            // be exactly file.length() bytes.
            conn.setFixedLengthStreamingMode(file.length());
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                Utils.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            // getResponseCode waits for the server's answer once the closed output has ended the
            // body.
            int code = conn.getResponseCode();
            JeLog.d(TAG, "upload " + file.getName() + " type " + type + ": HTTP " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            JeLog.e(TAG, "upload " + file.getName() + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The file server from the loaded server configuration, else from the stored one. */
    private static String fileServerUrl(Context context) {
        String url = JeApplication.mServerAddr.mEimfsUrl;
        if (TextUtils.isEmpty(url)) {
            try {
                // Falls back to the stored server JSON; a missing key, invalid JSON or any other
                // failure yields an empty string, which upload2Srv treats as no server.
                url = new JSONObject(SharePrefUtils.getServersAddr(context)).optString("eimfs.baseUrl", "");
            } catch (Exception e) {
                url = "";
            }
        }
        return url;
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
