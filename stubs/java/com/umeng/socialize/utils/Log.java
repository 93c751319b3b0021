/*
 * Stand-in for the Umeng social SDK's log helper (com.umeng.socialize.utils.Log): hands the lines
 * on to android.util.Log.
 */
package com.umeng.socialize.utils;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
