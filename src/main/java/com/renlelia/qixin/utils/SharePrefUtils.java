/*
 * Reads and writes installation-wide settings in the preferences file "qixin_settings" through one
 * PrefFile. These cover server addresses and ports, the saved account, version-update state, and
 * the flags that steer login and exit. No method here clears the whole file; the password alone
 * has its own removal in clearPasswordPreferece. Each getter supplies a default, either from
 * string resources (the server addresses) or fixed (ports, counters, flags), so a fresh install
 * reads usable values before anything is saved. saveSrvToPreference writes both addresses and the
 * XMPP port in one edit.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the installation (server, account, flags), kept in one preferences file that
 * outlives a logout.
 */
public class SharePrefUtils {

    /**
     * Differs from PrefUtils.PREF_NAME, so PrefUtils.clearUserPref does not touch these keys.
     */
    public static final String PREF_NAME = "qixin_settings";

    public static final String KEY_IN_IP = "eim_in_ip";
    public static final String KEY_OUT_IP = "eim_out_ip";
    public static final String KEY_XMPP_PORT = "xmpp_port";
    public static final String KEY_HTTPS_IN_PORT = "https_in_port";
    public static final String KEY_HTTPS_OUT_PORT = "https_out_port";
    public static final String KEY_SERVERS_ADDR = "servers_addr";
    public static final String KEY_GENERAL_CONFIG = "general_config";
    public static final String KEY_POLICY_VIOLATION_TEXT = "policy_violation_text";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SHOW_NAME = "show_name";
    private static final String KEY_XMPP_USER = "xmpp_user";
    private static final String KEY_NEW_INSTALLED = "new_installed";
    private static final String KEY_HAS_NEW_VERSION = "has_new_version";
    private static final String KEY_NEW_VERSION = "new_version";
    private static final String KEY_DELAYED_VERSION = "delayed_version";
    private static final String KEY_LOGIN_FAIL_TIMES = "login_fail_times";
    private static final String KEY_WIZARD = "wizard";
    private static final String KEY_CONFLICT = "conflict";
    private static final String KEY_PASSWORD_MODIFIED = "password_modified";
    private static final String KEY_ACC_DELETED = "acc_deleted";
    private static final String KEY_ACCOUNT_EXCEPTION = "account_exception";
    private static final String KEY_CONF_CONTROL = "conf_control";
    private static final String KEY_START_MODE = "start_mode";
    private static final String KEY_EXIT = "exit";
    private static final String KEY_LOGOUT = "logout";
    private static final String KEY_STAY_AT_LOGIN = "stay_at_login";

    /**
     * Defaults used when no port is stored: 5222, the usual XMPP client port, and 9091 for both
     * HTTPS ports.
     */
    public static final int DEFAULT_XMPP_PORT = 5222;
    public static final int DEFAULT_HTTPS_PORT = 9091;

    private static final PrefFile PREFS = new PrefFile(PREF_NAME);

    /* ---------- server ---------- */

    public static String getEimInIp(Context context) {
        // The default comes from the string resource in_ip_addr and is looked up on every call,
        // even when a value is stored.
        return PREFS.getString(context, KEY_IN_IP, context.getString(R.string.in_ip_addr));
    }

    public static String getEimOutIp(Context context) {
        // Same pattern as the inside address, with the out_ip_addr resource as default.
        return PREFS.getString(context, KEY_OUT_IP, context.getString(R.string.out_ip_addr));
    }

    public static int getXmppPort(Context context) {
        return PREFS.getInt(context, KEY_XMPP_PORT, DEFAULT_XMPP_PORT);
    }

    public static void saveSrvToPreference(Context context, String inIp, String outIp, int port) {
        // One editor writes the two addresses and the XMPP port together. The HTTPS ports are not
        // part of this write and keep their earlier or default values.
        PREFS.prefs(context).edit().putString(KEY_IN_IP, inIp).putString(KEY_OUT_IP, outIp)
                .putInt(KEY_XMPP_PORT, port).apply();
    }

    public static int getHttpsInPort(Context context) {
        return PREFS.getInt(context, KEY_HTTPS_IN_PORT, DEFAULT_HTTPS_PORT);
    }

    public static int getHttpsOutPort(Context context) {
        return PREFS.getInt(context, KEY_HTTPS_OUT_PORT, DEFAULT_HTTPS_PORT);
    }

    /** The server-address configuration (JSON text) the server last sent; "" when none. */
    public static String getServersAddr(Context context) {
        // The text is kept raw; parsing it is left to the caller.
        return PREFS.getString(context, KEY_SERVERS_ADDR, "");
    }

    public static void saveServerAddr(Context context, String json) {
        PREFS.putString(context, KEY_SERVERS_ADDR, json);
    }

    /** One value of the server's general configuration (a JSON object kept as text); "" when absent. */
    public static String getGeneralConfig(Context context, String key) {
        // The stored text is parsed again on every call. With {"a":"x"} stored, key "a" gives "x"
        // and a missing key gives "". Empty or unparsable text also gives "", so a caller cannot
        // tell an absent key from a bad file.
        String json = PREFS.getString(context, KEY_GENERAL_CONFIG, "");
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            // optString returns a non-string value as its text: {"max":5} with key "max" gives
            // "5".
            return new JSONObject(json).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public static void saveGeneralConfig(Context context, String json) {
        // Stored as given without validation; malformed JSON only shows up later as "" from
        // getGeneralConfig.
        PREFS.putString(context, KEY_GENERAL_CONFIG, json);
    }

    /* ---------- account ---------- */

    public static String getUsername(Context context) {
        return PREFS.getString(context, KEY_USERNAME, "");
    }

    public static void saveUserToPreference(Context context, String username) {
        PREFS.putString(context, KEY_USERNAME, username);
    }

    public static String getPassword(Context context) {
        return PREFS.getString(context, KEY_PASSWORD, "");
    }

    public static void savePswdToPreference(Context context, String password) {
        PREFS.putString(context, KEY_PASSWORD, password);
    }

    public static void clearPasswordPreferece(Context context) {
        // remove() deletes only this key, so the username stays and getPassword falls back to "".
        PREFS.prefs(context).edit().remove(KEY_PASSWORD).apply();
    }

    public static String getShowName(Context context) {
        return PREFS.getString(context, KEY_SHOW_NAME, "");
    }

    public static void saveShowNameToPreference(Context context, String name) {
        PREFS.putString(context, KEY_SHOW_NAME, name);
    }

    public static String getXMPPUser(Context context) {
        return PREFS.getString(context, KEY_XMPP_USER, "");
    }

    public static void saveXMPPUserToPreference(Context context, String xmppUser) {
        PREFS.putString(context, KEY_XMPP_USER, xmppUser);
    }

    public static int getLoginFailTimes(Context context) {
        // Starts at 0; this class only stores the count it is given and never increments it.
        return PREFS.getInt(context, KEY_LOGIN_FAIL_TIMES, 0);
    }

    public static void saveLoginFailTimes(Context context, int times) {
        PREFS.putInt(context, KEY_LOGIN_FAIL_TIMES, times);
    }

    /* ---------- versions ---------- */

    public static boolean hasNewVersion(Context context) {
        // false until setHasNewVersion(true) is saved.
        return PREFS.getBoolean(context, KEY_HAS_NEW_VERSION, false);
    }

    public static void setHasNewVersion(Context context, boolean hasNew) {
        PREFS.putBoolean(context, KEY_HAS_NEW_VERSION, hasNew);
    }

    public static String getNewVersion(Context context) {
        // The version string stored by setNewVersion; "" until then.
        return PREFS.getString(context, KEY_NEW_VERSION, "");
    }

    public static void setNewVersion(Context context, String version) {
        PREFS.putString(context, KEY_NEW_VERSION, version);
    }

    /** The server version the user chose to be reminded of later; "" when none. */
    public static String getDelayedVersion(Context context) {
        return PREFS.getString(context, KEY_DELAYED_VERSION, "");
    }

    public static void setDelayedVersion(Context context, String version) {
        PREFS.putString(context, KEY_DELAYED_VERSION, version);
    }

    /* ---------- flags ---------- */

    public static boolean IsNewInstalled(Context context) {
        // Defaults to true, so the first launch reads as a new install until
        // saveIsNewInstalled(false) is stored.
        return PREFS.getBoolean(context, KEY_NEW_INSTALLED, true);
    }

    public static void saveIsNewInstalled(Context context, boolean isNew) {
        PREFS.putBoolean(context, KEY_NEW_INSTALLED, isNew);
    }

    public static boolean getWizardFlag(Context context) {
        // Defaults to true, so the wizard counts as pending until false is saved.
        return PREFS.getBoolean(context, KEY_WIZARD, true);
    }

    public static void saveWizardFlagPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_WIZARD, flag);
    }

    public static boolean getConflictFlag(Context context) {
        // The conflict, password-modified, account-deleted and account-exception flags all default
        // to false and stay set until a caller saves false.
        return PREFS.getBoolean(context, KEY_CONFLICT, false);
    }

    public static void saveConflictFlagPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_CONFLICT, flag);
    }

    public static boolean getPasswordBeenModifyFlag(Context context) {
        return PREFS.getBoolean(context, KEY_PASSWORD_MODIFIED, false);
    }

    public static void savePasswordBeenModifyFlag(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_PASSWORD_MODIFIED, flag);
    }

    public static boolean getAccDeletedFlag(Context context) {
        return PREFS.getBoolean(context, KEY_ACC_DELETED, false);
    }

    public static void saveAccDeletedPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_ACC_DELETED, flag);
    }

    public static boolean getAccountExceptionFlag(Context context) {
        return PREFS.getBoolean(context, KEY_ACCOUNT_EXCEPTION, false);
    }

    public static void saveAccountExceptionFlag(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_ACCOUNT_EXCEPTION, flag);
    }

    /** Text of the reason of the last session the server ended for an account policy; "" when none. */
    public static String getPolicyViolationText(Context context) {
        return PREFS.getString(context, KEY_POLICY_VIOLATION_TEXT, "");
    }

    public static void savePolicyViolationText(Context context, String text) {
        PREFS.putString(context, KEY_POLICY_VIOLATION_TEXT, text);
    }

    public static boolean getConfControlFlag(Context context) {
        // Unlike most flags here, this one defaults to true.
        return PREFS.getBoolean(context, KEY_CONF_CONTROL, true);
    }

    public static void saveConfControlFlagPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_CONF_CONTROL, flag);
    }

    public static int getStartModeFromPreferece(Context context) {
        // 0 when nothing is stored; the meaning of each mode number is not set in this class.
        return PREFS.getInt(context, KEY_START_MODE, 0);
    }

    public static void saveStartModeToPreferece(Context context, int mode) {
        PREFS.putInt(context, KEY_START_MODE, mode);
    }

    public static void saveExitFlagPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_EXIT, flag);
    }

    public static void saveLogoutFlagPreferece(Context context, boolean flag) {
        PREFS.putBoolean(context, KEY_LOGOUT, flag);
    }

    /** True after a logout or a fall-back to the login screen; false once a login succeeds. */
    public static boolean getLogoutFlag(Context context) {
        return PREFS.getBoolean(context, KEY_LOGOUT, false);
    }

    public static void saveStayAtLoginPage(Context context, boolean flag) {
        // Written by the caller; getStayAtLoginPage reads false until true is saved.
        PREFS.putBoolean(context, KEY_STAY_AT_LOGIN, flag);
    }

    /** True while the user is on the way through the login screens (set by the wizard). */
    public static boolean getStayAtLoginPage(Context context) {
        return PREFS.getBoolean(context, KEY_STAY_AT_LOGIN, false);
    }
}
