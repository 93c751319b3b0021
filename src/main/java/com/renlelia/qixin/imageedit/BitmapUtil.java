/*
 * Resolves a picked image uri to a file path for code that needs a path rather than a stream.
 * getRealPath tries the cheap answers first: the uri's own path, then the media store's DATA
 * column. Only when neither gives a usable file does it fall back to copyToCache, which streams
 * the content into a new file in the app's cache dir and returns that file's path.
 */
package com.renlelia.qixin.imageedit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for picked images.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {
    }

    /**
     * The file path of a picked image: a file: uri gives its path, a content: uri the media
     * store's DATA column; when there is none the content is copied into the app's cache and
     * that copy's path is returned. null if nothing can be read.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: uri already carries the path, so no resolver query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // The DATA column can be empty or name a file that does not exist on disk;
                    // such a value is skipped so the caller gets the cached copy instead.
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            JeLog.w(TAG, "getRealPath query failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached after a failed or empty query and after an unusable DATA value; each call makes
        // a new copy.
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The millisecond timestamp keeps successive picks from writing over one another.
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            out = new FileOutputStream(file);
            Utils.copyStream(in, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            JeLog.e(TAG, "getRealPath copy failed: " + e.getMessage());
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
        }
    }
}
