/*
 * Wraps one named preferences file. Each getter and setter fetches the SharedPreferences from the
 * given context on every call, so no context is kept. Setters use apply, which updates the
 * in-memory values at once and writes the file in the background.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The get/put helpers of one preferences file, shared by PrefUtils and SharePrefUtils. */
class PrefFile {

    private final String mName;

    PrefFile(String name) {
        mName = name;
    }

    SharedPreferences prefs(Context context) {
        // MODE_PRIVATE lets only this app's user ID read the file.
        return context.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
