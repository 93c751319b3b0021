package com.renlelia.qixin.model.utils.log;

import android.content.Context;

import com.renlelia.qixin.service.JeLog;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Log calls of the model layer, written through JeLog; caught exceptions are also reported to the
 * crash report service (Bugly, set up by JeApplication), marked with a scene tag.
 */
public class LogWrapper {
    private static final String TAG = "LogWrapper";

    private LogWrapper() {
    }

    public static void i(String tag, String msg) {
        JeLog.i(tag, msg);
    }

    /** Marks the reports that follow with the scene. */
    public static void beginUserSceneTag(Context context, int sceneTag) {
        CrashReport.setUserSceneTag(context, sceneTag);
    }

    /** Ends the scene of beginUserSceneTag. */
    public static void endUserSceneTag(Context context) {
        CrashReport.setUserSceneTag(context, 0);
    }

    public static void postCatchedException(Throwable e) {
        JeLog.w(TAG, "caught: " + e);
        CrashReport.postCatchedException(e);
    }
}
