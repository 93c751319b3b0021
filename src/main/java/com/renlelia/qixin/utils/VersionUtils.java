package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renlelia.qixin.service.JeLog;

/**
 * The app's own version and its comparison with the version the server offers.
 */
public class VersionUtils {

    private static final String TAG = "VersionUtils";

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            JeLog.e(TAG, "no package info: " + e.getMessage());
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** True when serverVersion is newer than the installed version name. */
    public static boolean needUpgrade(Context context, String serverVersion) {
        return compareVersion(serverVersion, getAppVersionName(context)) > 0;
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a leading
     * "V"/"v" is ignored, missing parts count as 0, and the number at the start of a part counts
     * ("2-beta" as 2). An empty version is older than any other.
     */
    static int compareVersion(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return TextUtils.isEmpty(a) ? (TextUtils.isEmpty(b) ? 0 : -1) : 1;
        }
        String[] pa = strip(a).split("\\.");
        String[] pb = strip(b).split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? leadingNumber(pa[i]) : 0;
            long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static String strip(String version) {
        String v = version.trim();
        if (v.startsWith("V") || v.startsWith("v")) {
            v = v.substring(1);
        }
        return v;
    }

    private static long leadingNumber(String part) {
        long value = 0;
        int i = 0;
        while (i < part.length() && Character.isDigit(part.charAt(i)) && i < 18) {
            value = value * 10 + (part.charAt(i) - '0');
            i++;
        }
        return value;
    }
}
