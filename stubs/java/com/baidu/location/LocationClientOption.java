/*
 * Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK, not served), written
 * from its use in ui/WebViewActivity. Only the GPS switch, the scan span and whether an
 * address is wanted change what the stand-in LocationClient does; the other settings are kept only.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** GPS (when opened) and network. */
        Hight_Accuracy
    }

    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    String mCoorType;
    int mScanSpan;
    boolean mIsNeedAddress;
    boolean mOpenGps;
    boolean mLocationNotify;
    boolean mIgnoreKillProcess;
    boolean mEnableSimulateGps;
    boolean mIsNeedLocationDescribe;
    boolean mIsNeedLocationPoiList;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 only one fix is made. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        mLocationNotify = locationNotify;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        mIgnoreKillProcess = ignoreKillProcess;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        mEnableSimulateGps = enableSimulateGps;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        mIsNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        mIsNeedLocationPoiList = isNeedLocationPoiList;
    }
}
