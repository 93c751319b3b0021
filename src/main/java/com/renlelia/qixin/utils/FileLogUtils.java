/*
 * Housekeeping of the log folder. detectExpiredFile first archives log.txt when it was last
 * written before today's local midnight. It then deletes any file other than log.txt whose
 * modification time is more than EXPIRED_DAYS days old. archive keeps the old modification time on
 * the gzip, so archives age out by the day their log was written.
 */
package com.renlelia.qixin.utils;

import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the log folder (PathUtils.LOG_DIR) small: the current log file (log.txt, written by lib
 * jelog) of an earlier day is packed into log_yyyyMMdd.gzip, and files older than
 * {@link #EXPIRED_DAYS} days are deleted.
 */
public class FileLogUtils {

    private static final String TAG = "FileLogUtils";

    public static final String CURRENT_LOG = "log.txt";

    public static final int EXPIRED_DAYS = 7;

    public static void detectExpiredFile() {
        File dir = new File(PathUtils.LOG_DIR);
        File current = new File(dir, CURRENT_LOG);
        if (current.exists() && current.lastModified() < startOfToday()) {
            archive(current);
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms before now. The listing is taken after archiving,
        // so an archive of a log last written over a week ago is deleted in the same pass.
        long limit = System.currentTimeMillis() - EXPIRED_DAYS * 24L * 3600 * 1000;
        for (File file : files) {
            if (file.isFile() && !CURRENT_LOG.equals(file.getName()) && file.lastModified() < limit) {
                JeLog.d(TAG, "delete expired log file " + file.getName());
                file.delete();
            }
        }
    }

    private static long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Moves log.txt aside first, so lines written meanwhile start a new log.txt. */
    private static void archive(File current) {
        long modified = current.lastModified();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(modified));
        File moved = new File(current.getParentFile(), "log_" + day + ".tmp");
        // If the rename fails nothing is packed; log.txt stays and is tried again on the next
        // call.
        if (!current.renameTo(moved)) {
            return;
        }
        File gzip = new File(current.getParentFile(), "log_" + day + ".gzip");
        // A second archive of the same day gets _1, _2 and so on instead of replacing the first.
        for (int i = 1; gzip.exists(); i++) {
            gzip = new File(current.getParentFile(), "log_" + day + "_" + i + ".gzip");
        }
        InputStream in = null;
        OutputStream out = null;
        boolean packed = false;
        try {
            in = new FileInputStream(moved);
            out = new GZIPOutputStream(new FileOutputStream(gzip));
            Utils.copyStream(in, out);
            // Closed inside the try so the gzip trailer is written before packed is set; an error
            // here leaves packed false and keeps the .tmp file.
            out.close();
            packed = true;
        } catch (IOException e) {
            JeLog.e(TAG, "cannot pack " + moved.getName() + ": " + e.getMessage());
        } finally {
            close(in);
            close(out);
        }
        if (packed) {
            gzip.setLastModified(modified);
            moved.delete();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
