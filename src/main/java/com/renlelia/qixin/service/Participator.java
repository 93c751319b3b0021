/*
 * Parcelable value object for one conference participant: all five strings are set in a
 * constructor and only read through getters. The three-argument constructor fills sip and newPhone
 * with empty strings, not null. The Parcel constructor reads the fields in the order writeToParcel
 * writes them.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会议参与者，交给会议管理器加人、删人或改号：SIP 账号、当前号码、姓名、邮箱和要改成的新号码。
 */
public class Participator implements Parcelable {
    private String mSip;
    private String mPhone;
    private String mName;
    private String mMail;
    private String mNewPhone;

    public Participator(String sip, String phone, String name, String mail, String newPhone) {
        mSip = sip;
        mPhone = phone;
        mName = name;
        mMail = mail;
        mNewPhone = newPhone;
    }

    public Participator(String phone, String name, String mail) {
        // Empty strings rather than null, so getSip and getNewPhone return "" for participants
        // built this way.
        this("", phone, name, mail, "");
    }

    /**
     * Field order must match writeToParcel exactly: sip, phone, name, mail, newPhone; swapping two
     * lines on one side swaps those values after transfer.
     */
    public Participator(Parcel in) {
        mSip = in.readString();
        mPhone = in.readString();
        mName = in.readString();
        mMail = in.readString();
        mNewPhone = in.readString();
    }

    /**
     * Android looks this field up by name when unparcelling; both methods only delegate.
     */
    public static final Parcelable.Creator<Participator> CREATOR = new Parcelable.Creator<Participator>() {
        @Override
        public Participator createFromParcel(Parcel in) {
            return new Participator(in);
        }

        @Override
        public Participator[] newArray(int size) {
            return new Participator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSip);
        dest.writeString(mPhone);
        dest.writeString(mName);
        dest.writeString(mMail);
        dest.writeString(mNewPhone);
    }

    public String getSip() {
        return mSip;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getName() {
        return mName;
    }

    public String getMail() {
        return mMail;
    }

    public String getNewPhone() {
        return mNewPhone;
    }
}
