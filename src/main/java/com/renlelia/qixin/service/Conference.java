/*
 * A mutable bean for one conference, filled through setters and carried across processes as a
 * Parcelable. The Parcel constructor reads in exactly the order writeToParcel writes: six strings,
 * then status and type as ints, then the access number. Both sides must change together, because
 * one misplaced field shifts every later value. Start and end times stay strings and are not
 * parsed here.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次会议（表 conferences）。type：0 即时会议，5 预约会议；status：0 进行中，1 已预约，
 * 2 通过会议号加入，3 已结束。startTime、endTime 为毫秒数的字符串。
 */
public class Conference implements Parcelable {
    private String mConfId;
    private String mConfSerial;
    private String mConfTitle;
    private String mChairMan;
    private String mStartTime;
    private String mEndTime;
    private int mStatus;
    private int mType;
    private String mConfWireNumber;// 会议接入号

    public Conference() {
    }

    public Conference(Parcel in) {
        mConfId = in.readString();
        mConfSerial = in.readString();
        mConfTitle = in.readString();
        mChairMan = in.readString();
        mStartTime = in.readString();
        mEndTime = in.readString();
        // The two ints sit between the string groups; reading them out of order would misread both
        // them and the final access number.
        mStatus = in.readInt();
        mType = in.readInt();
        mConfWireNumber = in.readString();
    }

    public static final Parcelable.Creator<Conference> CREATOR = new Parcelable.Creator<Conference>() {
        @Override
        public Conference createFromParcel(Parcel in) {
            return new Conference(in);
        }

        @Override
        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order ID, serial, title, chairman, start time and end time, matching the
        // reads in the Parcel constructor.
        dest.writeString(mConfId);
        dest.writeString(mConfSerial);
        dest.writeString(mConfTitle);
        dest.writeString(mChairMan);
        dest.writeString(mStartTime);
        dest.writeString(mEndTime);
        dest.writeInt(mStatus);
        dest.writeInt(mType);
        // The access number is written last, after the two ints, matching the last read in the
        // Parcel constructor.
        dest.writeString(mConfWireNumber);
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String confId) {
        mConfId = confId;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String confSerial) {
        mConfSerial = confSerial;
    }

    public String getConfTitle() {
        return mConfTitle;
    }

    public void setConfTitle(String confTitle) {
        mConfTitle = confTitle;
    }

    public String getChairMan() {
        return mChairMan;
    }

    public void setChairMan(String chairMan) {
        mChairMan = chairMan;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getConfWireNumber() {
        return mConfWireNumber;
    }

    public void setConfWireNumber(String confWireNumber) {
        mConfWireNumber = confWireNumber;
    }
}
