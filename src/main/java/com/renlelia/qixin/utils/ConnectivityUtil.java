/*
 * Reads the active network from ConnectivityManager and reports it three ways: a connected flag, a
 * readable type name, and a class used for soft-phone calls. All three treat a missing manager, no
 * active network, and a network that is not connected alike, as offline.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the device's network connection.
 */
public class ConnectivityUtil {

    public static final String WIFI = "WIFI";
    public static final String MOBILE_2G = "MOBILE_2G";
    public static final String MOBILE_3G = "MOBILE_3G";
    public static final String MOBILE_4G = "MOBILE_4G";
    public static final String NETWORK_AVAILABLE = "NETWORK_AVAILABLE";
    public static final String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is passed on as no network, so callers only check for null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** Type and subtype of the active network, e.g. "WIFI" or "MOBILE/LTE"; "NONE" when offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        String sub = info.getSubtypeName();
        // For example, mobile LTE gives MOBILE/LTE, and Wi-Fi with an empty subtype name gives
        // WIFI.
        return sub == null || sub.isEmpty() ? info.getTypeName() : info.getTypeName() + "/" + sub;
    }

    /**
     * The network class soft-phone calls depend on: WIFI, MOBILE_2G/3G/4G, NETWORK_AVAILABLE for
     * another connected network (e.g. Ethernet), NETWORK_UNAVAILABLE when offline.
     */
    public static String getSipPhoneSupportNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_UNAVAILABLE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileClass(info.getSubtype());
            default:
                return NETWORK_AVAILABLE;
        }
    }

    /**
     * Sorts a TelephonyManager subtype into a generation: the listed 2G and 4G types by name,
     * UNKNOWN as merely available, and any other subtype, such as UMTS, HSPA or EVDO, as 3G.
     */
    private static String mobileClass(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR is counted with 4G, as there is no separate 5G class here.
            case TelephonyManager.NETWORK_TYPE_NR:
                return MOBILE_4G;
            // An unknown subtype gives no class, only the fact that a network is up.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NETWORK_AVAILABLE;
            default:
                return MOBILE_3G;
        }
    }
}
