/*
 * Parcelable entry pairing a jid with an optional picked PhoneNum and a local-contact flag; all
 * three are fixed at construction and only read afterwards.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选人列表中的一项：jid，选中的号码（可为 null），以及是否为手机通讯录联系人。
 */
public class PickContact implements Parcelable {
    private String mJid;
    private PhoneNum mPhoneNum;
    private boolean mLocal;

    public PickContact(String jid, boolean local) {
        // Delegates with a null number, so parcelling must handle a null mPhoneNum.
        this(jid, null, local);
    }

    public PickContact(String jid, PhoneNum phoneNum, boolean local) {
        mJid = jid;
        mPhoneNum = phoneNum;
        mLocal = local;
    }

    public PickContact(Parcel in) {
        mJid = in.readString();
        // PhoneNum's class loader lets readParcelable find its CREATOR; a null that
        // writeParcelable wrote comes back as null.
        mPhoneNum = in.readParcelable(PhoneNum.class.getClassLoader());
        // Nonzero reads as true, matching the 1 or 0 written in writeToParcel.
        mLocal = in.readInt() != 0;
    }

    public static final Parcelable.Creator<PickContact> CREATOR = new Parcelable.Creator<PickContact>() {
        @Override
        public PickContact createFromParcel(Parcel in) {
            return new PickContact(in);
        }

        @Override
        public PickContact[] newArray(int size) {
            return new PickContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        // The nested number is written in place between jid and the flag, the same position the
        // Parcel constructor reads it from.
        dest.writeParcelable(mPhoneNum, flags);
        dest.writeInt(mLocal ? 1 : 0);
    }

    public String getJid() {
        return mJid;
    }

    public PhoneNum getPhoneNum() {
        return mPhoneNum;
    }

    public boolean isLocal() {
        return mLocal;
    }
}
