/*
 * Carries one app release across AIDL as a Parcelable: version string, download URL, update type
 * and change notes. The Parcel constructor reads the fields in the order writeToParcel writes
 * them, and CREATOR rebuilds instances on the receiving side.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器上的新版本：版本号、下载地址、升级方式（"force" 强制 / "default"）和更新说明。
 */
public class Version implements Parcelable {
    private String mVersionStr;
    private String mDownloadUrl;
    private String mUpdateType;
    /**
     * Starts as an empty list, so getUpdateItems never returns null, even after a null list from
     * the constructor.
     */
    private List<String> mUpdateItems = new ArrayList<String>();

    public Version(String versionStr, String downloadUrl, String updateType, List<String> updateItems) {
        mVersionStr = versionStr;
        mDownloadUrl = downloadUrl;
        mUpdateType = updateType;
        if (updateItems != null) {
            // The caller's list is kept itself, not copied.
            mUpdateItems = updateItems;
        }
    }

    public Version(Parcel in) {
        mVersionStr = in.readString();
        mDownloadUrl = in.readString();
        mUpdateType = in.readString();
        // Fills the list made at the field; this read order must match writeToParcel.
        in.readStringList(mUpdateItems);
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersionStr);
        dest.writeString(mDownloadUrl);
        dest.writeString(mUpdateType);
        dest.writeStringList(mUpdateItems);
    }

    public String getVersionStr() {
        return mVersionStr;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getUpdateType() {
        return mUpdateType;
    }

    public List<String> getUpdateItems() {
        return mUpdateItems;
    }
}
