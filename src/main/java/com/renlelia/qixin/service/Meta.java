/*
 * Display rule for one card field, built either directly or from a Parcel. The parcel constructor
 * reads id, dn and showMode in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 名片字段的显示规则（表 metas）：字段分组 dn，显示模式 showMode（"hide" 表示不显示）。
 */
public class Meta implements Parcelable {
    private String mId;// 字段名，如 mobile、email、telephone
    private String mDn;
    private String mShowMode;

    public Meta(String id, String dn, String showMode) {
        mId = id;
        mDn = dn;
        mShowMode = showMode;
    }

    public Meta(Parcel in) {
        mId = in.readString();
        mDn = in.readString();
        mShowMode = in.readString();
    }

    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel in) {
            return new Meta(in);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mDn);
        dest.writeString(mShowMode);
    }

    public String getId() {
        return mId;
    }

    public String getDn() {
        // A missing group reads as an empty string rather than null.
        return mDn == null ? "" : mDn;
    }

    public String getShowMode() {
        // A missing mode reads as "show", the same default NewOrgManager stores when the
        // organisation file leaves out showMode.
        return mShowMode == null ? "show" : mShowMode;
    }
}
