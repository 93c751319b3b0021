/*
 * Reads and writes per-user settings in the preferences file "qixin_user" through the single
 * PrefFile held in PREFS, and each getter passes its own default for a key never written. Most
 * values sit under fixed keys. Drafts, remind-me ids and set-top switches join a prefix with a
 * participant, so each conversation gets its own key. clearUserPref wipes the whole file, the
 * per-participant keys included, after which each getter returns its default again. The SIP info
 * is written through one editor, so its three values are applied together.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Preferences of the logged-in user (tokens, SIP account, switches, per-session values); cleared
 * by {@link #clearUserPref(Context)} when the account is removed.
 */
public class PrefUtils {

    /**
     * The file name differs from SharePrefUtils.PREF_NAME, so clearing this file leaves the
     * installation settings in "qixin_settings" untouched.
     */
    public static final String PREF_NAME = "qixin_user";

    public static final String KEY_DOWNLOAD_TOKEN = "download_token";
    public static final String KEY_TIME_OFFSET = "time_offset";
    public static final String KEY_VOICE_GATEWAY_ENABLED = "voice_gateway_enabled";
    public static final String KEY_FREE_USER = "free_user";
    public static final String KEY_SIP_ACCOUNT = "sip_account";
    public static final String KEY_SIP_CODE = "sip_code";
    public static final String KEY_CONFERENCE_ENABLED = "conference_enabled";
    public static final String KEY_OUTLINE_PHONE_ID = "outline_phone_id";
    public static final String KEY_LAST_OFFLINE_STAMP = "last_offline_stamp";
    public static final String KEY_FIRST_FETCH_MSG = "first_fetch_msg";
    public static final String KEY_WIFI_PROTOCOL_MODE = "wifi_protocol_mode";
    /**
     * Prefix keys take the participant string as is: "draft_" + "user1@host" gives
     * "draft_user1@host", and a null participant gives "draft_null" by Java string concatenation.
     */
    public static final String KEY_DRAFT_PREFIX = "draft_";
    public static final String KEY_REMIND_ME_PREFIX = "remind_me_";

    private static final String KEY_DATABASE_NAME = "database_name";
    private static final String KEY_APPS_PASSWORD_LOCK = "apps_password_lock";
    private static final String KEY_SHOW_MISSED_CALL = "show_missed_call";
    /**
     * Same scheme as the draft and remind-me prefixes: one boolean per participant, e.g.
     * "set_top_user1@host".
     */
    private static final String KEY_SET_TOP_PREFIX = "set_top_";
    private static final String KEY_RING = "ring";
    private static final String KEY_VIBERATE = "viberate";
    private static final String KEY_SHOW_MSG_CONTENT = "show_msg_content";
    private static final String KEY_KEYBOARD_SOUND = "keyboard_sound";
    private static final String KEY_SESSION_TIP = "session_tip";
    private static final String KEY_PHONE_TIP = "phone_tip";
    private static final String KEY_SYS_CONTACT_VERSION = "sys_contact_version";

    /**
     * One handle on the qixin_user file, shared by every method in this class.
     */
    private static final PrefFile PREFS = new PrefFile(PREF_NAME);

    public static void clearUserPref(Context context) {
        // clear() drops every key, prefixed ones included; apply() updates memory at once and
        // writes to disk in the background.
        PREFS.prefs(context).edit().clear().apply();
    }

    /** Token the file server wants with every download; "" before login. */
    public static String getDownloadToken(Context context) {
        return PREFS.getString(context, KEY_DOWNLOAD_TOKEN, "");
    }

    /** Milliseconds to add to the local clock to get the server's clock. */
    public static long getTimeOffset(Context context) {
        // Read through prefs(context) with a long default of 0, so before an offset is stored the
        // local clock counts as the server's; a value stored under this key as another type makes
        // getLong throw ClassCastException.
        return PREFS.prefs(context).getLong(KEY_TIME_OFFSET, 0L);
    }

    /**
     * Defaults to false, so a fresh or cleared user is treated as having the voice gateway off.
     */
    public static boolean getIsVoiceGatawayEnabledFromPreferece(Context context) {
        return PREFS.getBoolean(context, KEY_VOICE_GATEWAY_ENABLED, false);
    }

    public static boolean isFreeUser(Context context) {
        return PREFS.getBoolean(context, KEY_FREE_USER, false);
    }

    /**
     * The account, the code and the conference right are written together by
     * saveSipInfoToPreference; each reads "" or false until then.
     */
    public static String getSipAccountFromPreference(Context context) {
        return PREFS.getString(context, KEY_SIP_ACCOUNT, "");
    }

    public static String getSipCodeFromPreferece(Context context) {
        return PREFS.getString(context, KEY_SIP_CODE, "");
    }

    public static boolean getConferenceEnabled(Context context) {
        return PREFS.getBoolean(context, KEY_CONFERENCE_ENABLED, false);
    }

    /** What the PBX's sipInfo answer gives: the SIP account, its code, the conference right. */
    public static void saveSipInfoToPreference(Context context, String account, String code, boolean conference) {
        // A single editor and one apply() for all three keys, so they become visible together
        // rather than one by one.
        PREFS.prefs(context).edit().putString(KEY_SIP_ACCOUNT, account).putString(KEY_SIP_CODE, code)
                .putBoolean(KEY_CONFERENCE_ENABLED, conference).apply();
    }

    public static String getOutlinePhoneId(Context context) {
        return PREFS.getString(context, KEY_OUTLINE_PHONE_ID, "");
    }

    /**
     * "" when no name was saved, and also after clearUserPref, since this key is in the same file.
     */
    public static String getDatabaseNameFromPreferece(Context context) {
        return PREFS.getString(context, KEY_DATABASE_NAME, "");
    }

    public static void saveDatabaseNameToPreferece(Context context, String name) {
        PREFS.putString(context, KEY_DATABASE_NAME, name);
    }

    public static boolean getAppsPasswordLockEnabled(Context context) {
        return PREFS.getBoolean(context, KEY_APPS_PASSWORD_LOCK, false);
    }

    public static void setAppsPasswordLockEnabled(Context context, boolean enabled) {
        PREFS.putBoolean(context, KEY_APPS_PASSWORD_LOCK, enabled);
    }

    public static void setShowMissedCallFlag(Context context, boolean show) {
        PREFS.putBoolean(context, KEY_SHOW_MISSED_CALL, show);
    }

    /**
     * Stores one switch per participant under "set_top_" + participant; no removal here, so
     * turning it off keeps the key with false.
     */
    public static void setSetTop(Context context, String participant, boolean top) {
        PREFS.putBoolean(context, KEY_SET_TOP_PREFIX + participant, top);
    }

    /**
     * Ring, vibrate, message content and keyboard sound all default to true, so they stay on until
     * the user turns them off.
     */
    public static boolean getRing(Context context) {
        return PREFS.getBoolean(context, KEY_RING, true);
    }

    public static void setRing(Context context, boolean on) {
        PREFS.putBoolean(context, KEY_RING, on);
    }

    public static boolean getViberate(Context context) {
        return PREFS.getBoolean(context, KEY_VIBERATE, true);
    }

    public static void setViberate(Context context, boolean on) {
        PREFS.putBoolean(context, KEY_VIBERATE, on);
    }

    /**
     * ResidentInfo.formatMsgString reads this to choose between the message text and the generic
     * new-message string.
     */
    public static boolean getShowMsgContent(Context context) {
        return PREFS.getBoolean(context, KEY_SHOW_MSG_CONTENT, true);
    }

    public static void setShowMsgContent(Context context, boolean on) {
        PREFS.putBoolean(context, KEY_SHOW_MSG_CONTENT, on);
    }

    public static boolean getSoftphoneKeyboardSound(Context context) {
        return PREFS.getBoolean(context, KEY_KEYBOARD_SOUND, true);
    }

    public static void setSoftphoneKeyboardSound(Context context, boolean on) {
        PREFS.putBoolean(context, KEY_KEYBOARD_SOUND, on);
    }

    /** The dial pad sounds when the app's switch is on and the system's dial-pad tones are on. */
    public static boolean isSoftphoneKeyboardSoundConditionToSystemConf(Context context) {
        // Both must hold. The app switch is checked first, so when it is off the system setting is
        // not read. If the system value is absent, getInt's default 1 counts as on. For example,
        // app on and DTMF_TONE_WHEN_DIALING 0 gives false.
        return getSoftphoneKeyboardSound(context) && Settings.System.getInt(context.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
    }

    public static String getDraftText(Context context, String participant) {
        // The draft is per participant; "" when nothing was stored for that participant.
        return PREFS.getString(context, KEY_DRAFT_PREFIX + participant, "");
    }

    public static String getRemindMeIdFromPreferece(Context context, String participant) {
        return PREFS.getString(context, KEY_REMIND_ME_PREFIX + participant, "");
    }

    /**
     * Both tips default to true, so they show until false is saved.
     */
    public static boolean getNeedToShowSessionTipFromPreferece(Context context) {
        return PREFS.getBoolean(context, KEY_SESSION_TIP, true);
    }

    public static boolean getNeedToShowPhoneTipFromPreferece(Context context) {
        return PREFS.getBoolean(context, KEY_PHONE_TIP, true);
    }

    public static void saveNeedToShowPhoneTipToPreferece(Context context, boolean need) {
        PREFS.putBoolean(context, KEY_PHONE_TIP, need);
    }

    /** Time stamp of the newest offline file received; "" before the first fetch. */
    public static String getLastRevOfflineStampFromPreferece(Context context) {
        return PREFS.getString(context, KEY_LAST_OFFLINE_STAMP, "");
    }

    /**
     * Defaults to true, so the first fetch after install or clearUserPref reads as the first.
     */
    public static boolean getFirstFetchMsgFlag(Context context) {
        return PREFS.getBoolean(context, KEY_FIRST_FETCH_MSG, true);
    }

    /**
     * "" until saveSysContactVersion stores a version.
     */
    public static String getSysContactVersion(Context context) {
        return PREFS.getString(context, KEY_SYS_CONTACT_VERSION, "");
    }

    public static void saveSysContactVersion(Context context, String version) {
        PREFS.putString(context, KEY_SYS_CONTACT_VERSION, version);
    }

    /** 0: keep Wi-Fi on while a call runs. */
    public static int getWifiProcotolModeFromPreferece(Context context) {
        // Read through prefs(context) with getInt; with nothing stored, the default 0 selects the
        // keep-Wi-Fi mode.
        return PREFS.prefs(context).getInt(KEY_WIFI_PROTOCOL_MODE, 0);
    }
}
