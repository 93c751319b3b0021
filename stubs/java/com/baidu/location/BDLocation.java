/*
 * Stand-in for com.baidu.location.BDLocation (Baidu location SDK, not served), written from its
 * use in ui/WebViewActivity. One position fix from Android's LocationManager; coordinates are
 * WGS84 whatever coordinate type was asked for.
 */
package com.baidu.location;

public class BDLocation {

    /** Fix from the GPS provider. */
    public static final int TypeGpsLocation = 1;
    /** Fix from the network provider. */
    public static final int TypeNetWorkLocation = 2;
    /** Last known fix, not a fresh one. */
    public static final int TypeOffLineLocation = 3;
    /** The location service failed. */
    public static final int TypeServerError = 4;
    /** No network for a network fix. */
    public static final int TypeNetWorkException = 5;
    /** No provider enabled or no permission. */
    public static final int TypeCriteriaException = 6;

    private double mLatitude;
    private double mLongitude;
    private int mLocType;
    private String mAddrStr;

    BDLocation(int locType, double latitude, double longitude, String addrStr) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mAddrStr = addrStr;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getLocType() {
        return mLocType;
    }

    /** Address found by the Geocoder, or null. */
    public String getAddrStr() {
        return mAddrStr;
    }
}
