package com.renlelia.qixin.service;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Application log. Every line goes to logcat and, through the native library "jelog", into the
 * log folder under the directory given to {@link #JNI_SdcardPath(String)}.
 * Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose; a line is kept when its level is at most
 * the level set with {@link #setLogLevel(int)}.
 */
public class JeLog {

    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_VERBOSE = 5;

    private static int mLogLevel = LEVEL_VERBOSE;

    /** Sets the folder the native writer puts its log folder in (lib jelog). */
    public static native void JNI_SdcardPath(String dir);

    /** Appends one line to the current log file (lib jelog). */
    private static native void JNI_WriteLog(String line);

    public static void setLogLevel(int level) {
        mLogLevel = level;
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write(LEVEL_ERROR, "E", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write(LEVEL_WARN, "W", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write(LEVEL_INFO, "I", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write(LEVEL_DEBUG, "D", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        write(LEVEL_VERBOSE, "V", tag, msg);
    }

    public static void stackTrace(String tag, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        e(tag, sw.toString());
    }

    private static void write(int level, String mark, String tag, String msg) {
        if (level > mLogLevel) {
            return;
        }
        try {
            JNI_WriteLog(mark + "/" + tag + ": " + msg);
        } catch (UnsatisfiedLinkError e) {
            // lib jelog is loaded by JeApplication.onCreate; lines before that stay in logcat only
        }
    }
}
