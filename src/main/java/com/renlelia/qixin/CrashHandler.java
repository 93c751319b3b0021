/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the handler it
 * replaced. On a crash it writes a text report with the time, app version, device, thread and
 * stack trace into the log folder, and then passes the exception on to the earlier handler, or
 * kills the process if there was none. On a later run, sendPreviousReportsToServer uploads the
 * report files it finds and deletes each one the upload accepted.
 */
package com.renlelia.qixin;

import android.content.Context;
import android.os.Build;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report file (crash-yyyyMMdd_HHmmss.txt) into the log folder when the app dies of an
 * uncaught exception, then lets the handler installed before it (Bugly, the system) finish.
 * Reports of earlier runs go to the server with {@link #sendPreviousReportsToServer()}.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    public static final String REPORT_PREFIX = "crash-";

    public static final String REPORT_SUFFIX = ".txt";

    /**
     * Lazily created under the class lock in getInstance and kept for the rest of the process.
     */
    private static CrashHandler mInstance;

    private Context mContext;

    /**
     * The handler that was installed before init; it may be null, which makes uncaughtException
     * end the process itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        // The application context is kept so that the handler, which lives as long as the process,
        // does not hold on to an activity.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against a second init: without it, mDefaultHandler would become this object and
        // the crash path would call itself endlessly.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catching Throwable means a failed report, such as an unwritable folder, still lets the
        // crash be passed on below.
        try {
            File report = writeReport(thread, ex);
            JeLog.e(TAG, "crash report written: " + report.getName());
        } catch (Throwable t) {
            JeLog.e(TAG, "cannot write crash report: " + t);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process is ended directly, with exit status 10 as the
            // fallback.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private File writeReport(Thread thread, Throwable ex) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Date now = new Date();
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(now));
        if (mContext != null) {
            pw.println("version: " + VersionUtils.getAppVersionName(mContext) + " ("
                    + VersionUtils.getAppVersionCode(mContext) + ")");
        }
        pw.println("device: " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("thread: " + thread.getName());
        pw.println();
        ex.printStackTrace(pw);
        pw.flush();

        File dir = new File(PathUtils.LOG_DIR);
        dir.mkdirs();
        // Report names are precise only to the second, so two crashes in the same second share one
        // file, and opening it in append mode keeps both.
        File report = new File(dir, REPORT_PREFIX
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(now) + REPORT_SUFFIX);
        FileOutputStream out = new FileOutputStream(report, true);
        try {
            out.write(sw.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return report;
    }

    /**
     * Uploads the crash reports left in the log folder by earlier runs (as logs, type 1); a
     * report the server took is deleted, the others stay for the next start.
     */
    public void sendPreviousReportsToServer() {
        // listFiles returns null when the log folder does not exist; an init that never ran leaves
        // mContext null, and in either case nothing is sent.
        File[] files = new File(PathUtils.LOG_DIR).listFiles();
        if (files == null || mContext == null) {
            return;
        }
        // The timestamped names sort in time order, so the oldest reports are uploaded first.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_SUFFIX)) {
                // Log type 1 is passed through unchanged; a false result leaves the file in place
                // so the next call tries it again.
                if (LogReportUtils.upload2Srv(mContext, file, 1, null)) {
                    JeLog.i(TAG, "crash report sent: " + name);
                    file.delete();
                }
            }
        }
    }
}
