/*
 * Parcelable phone number with its type plus conference call state. Status, role and member id
 * start at -1, and the check flag starts false. Only the number and type come from the
 * constructor; the rest is changed through setters. That state survives parcelling because
 * writeToParcel and the Parcel constructor handle all six fields in the same order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电话号码。名片里的号码（手机、SIP 账号等，type 区分），在会议里还记着该号码的呼叫角色、状态和成员ID。
 */
public class PhoneNum implements Parcelable {
    private String mPhoneNum;
    private int mType;
    private int mStatus = -1;// 会议呼叫状态，-1 未呼叫
    /**
     * Stays -1 until setRole assigns a conference role.
     */
    private int mRole = -1;
    /**
     * -1 means no conference member id has been set yet.
     */
    private int mMemberId = -1;
    /**
     * Selection flag, parcelled as an int: 1 for true and 0 for false.
     */
    private boolean mCheck = false;

    public PhoneNum(String phoneNum, int type) {
        mPhoneNum = phoneNum;
        mType = type;
    }

    public PhoneNum(Parcel in) {
        mPhoneNum = in.readString();
        mType = in.readInt();
        mStatus = in.readInt();
        mRole = in.readInt();
        mMemberId = in.readInt();
        // Any nonzero int reads back as true, matching the 1 or 0 that writeToParcel writes.
        mCheck = in.readInt() != 0;
    }

    public static final Parcelable.Creator<PhoneNum> CREATOR = new Parcelable.Creator<PhoneNum>() {
        @Override
        public PhoneNum createFromParcel(Parcel in) {
            return new PhoneNum(in);
        }

        @Override
        public PhoneNum[] newArray(int size) {
            return new PhoneNum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhoneNum);
        dest.writeInt(mType);
        dest.writeInt(mStatus);
        dest.writeInt(mRole);
        dest.writeInt(mMemberId);
        dest.writeInt(mCheck ? 1 : 0);
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        mPhoneNum = phoneNum;
    }

    public int getType() {
        return mType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getRole() {
        return mRole;
    }

    public void setRole(int role) {
        mRole = role;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setMemberId(int memberId) {
        mMemberId = memberId;
    }

    public boolean isCheck() {
        return mCheck;
    }

    public void setCheck(boolean check) {
        mCheck = check;
    }

    @Override
    public String toString() {
        // Leaves out memberId and check, so two numbers that differ only there print alike, e.g.
        // {num: 100, type: 1, status: -1, role: -1}.
        return "{num: " + mPhoneNum + ", type: " + mType + ", status: " + mStatus + ", role: " + mRole + "}";
    }
}
