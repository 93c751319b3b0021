/*
 * A Parcelable holding one position on a contact card. writeToParcel writes eight strings in a
 * fixed order, then the ExtAttr list, then the meta entry count followed by key and Meta pairs.
 * The Parcel constructor reads everything back in the same order, so any change to one side must
 * be made on the other. Both collections are handed out as the live objects.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 名片上的一个任职：所在租户（公司）、部门、职位和工作联系方式，以及扩展属性和各字段的显示规则。
 * mMetaMap 的键为 "telephone"、"jobNumber"、"extTelephone"、"workEmail" 或扩展属性ID，值为 Meta。
 */
public class TenementInfo implements Parcelable {
    private String mTid;
    private String mCompanyName;
    private String mDepartment;
    private String mPosition;
    private String mTelePhone;
    private String mJobNumber;
    private String mExtPhone;
    private String mWorkEmail;
    /**
     * Both collections start empty, so the Parcel constructor can fill them in place and the
     * getters never return null.
     */
    private List<ExtAttr> mExtAttrs = new ArrayList<ExtAttr>();
    private Map<String, Meta> mMetaMap = new HashMap<String, Meta>();

    public TenementInfo(String tid, String companyName, String department, String position, String telePhone,
            String jobNumber, String extPhone, String workEmail) {
        mTid = tid;
        mCompanyName = companyName;
        mDepartment = department;
        mPosition = position;
        mTelePhone = telePhone;
        mJobNumber = jobNumber;
        mExtPhone = extPhone;
        mWorkEmail = workEmail;
    }

    public TenementInfo(Parcel in) {
        mTid = in.readString();
        mCompanyName = in.readString();
        mDepartment = in.readString();
        mPosition = in.readString();
        mTelePhone = in.readString();
        mJobNumber = in.readString();
        mExtPhone = in.readString();
        mWorkEmail = in.readString();
        // Reads into the existing list, matching writeTypedList in writeToParcel.
        in.readTypedList(mExtAttrs, ExtAttr.CREATOR);
        // Each Meta is built directly through Meta.CREATOR because writeToParcel writes its fields
        // without a class name.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            mMetaMap.put(in.readString(), Meta.CREATOR.createFromParcel(in));
        }
    }

    public static final Parcelable.Creator<TenementInfo> CREATOR = new Parcelable.Creator<TenementInfo>() {
        @Override
        public TenementInfo createFromParcel(Parcel in) {
            return new TenementInfo(in);
        }

        @Override
        public TenementInfo[] newArray(int size) {
            return new TenementInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTid);
        dest.writeString(mCompanyName);
        dest.writeString(mDepartment);
        dest.writeString(mPosition);
        dest.writeString(mTelePhone);
        dest.writeString(mJobNumber);
        dest.writeString(mExtPhone);
        dest.writeString(mWorkEmail);
        dest.writeTypedList(mExtAttrs);
        dest.writeInt(mMetaMap.size());
        for (Map.Entry<String, Meta> e : mMetaMap.entrySet()) {
            dest.writeString(e.getKey());
            e.getValue().writeToParcel(dest, flags);
        }
    }

    public String getTid() {
        return mTid;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public String getPosition() {
        return mPosition;
    }

    public String getTelePhone() {
        return mTelePhone;
    }

    public String getJobNumber() {
        return mJobNumber;
    }

    public String getExtPhone() {
        return mExtPhone;
    }

    public String getWorkEmail() {
        return mWorkEmail;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it stay in this object.
     */
    public List<ExtAttr> getExtAttrs() {
        return mExtAttrs;
    }

    /**
     * Returns the map itself, not a copy, so changes made through it stay in this object.
     */
    public Map<String, Meta> getMetaMap() {
        return mMetaMap;
    }
}
