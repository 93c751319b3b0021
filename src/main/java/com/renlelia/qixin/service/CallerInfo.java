/*
 * A snapshot of the current call, bundled as a Parcelable so it can be stored and handed back
 * across processes. writeToParcel and the Parcel constructor mirror each other: three strings, the
 * int call ID, the long connect time, then one two-element boolean array for mute and speaker. A
 * change to one side must be made on the other at the same position, or every later field is
 * misread.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当前通话的信息，由通话界面存进 SIP 管理器，界面重建时取回：对方 jid、名字、号码，
 * 呼叫ID，接通时刻（毫秒，0 为未接通），静音与免提状态。
 */
public class CallerInfo implements Parcelable {
    private String mCallJid;
    private String mCallName;
    private String mCallNum;
    /**
     * -1 marks a call with no ID assigned yet; the default constructor keeps it, and parcelling
     * carries it through unchanged.
     */
    private int mCid = -1;
    private long mCallTime;
    private boolean mIsMute;
    private boolean mIsSpeakerOn;

    public CallerInfo() {
    }

    public CallerInfo(Parcel in) {
        mCallJid = in.readString();
        mCallName = in.readString();
        mCallNum = in.readString();
        mCid = in.readInt();
        mCallTime = in.readLong();
        // The length must equal the two flags written, otherwise readBooleanArray throws.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        mIsMute = flags[0];
        mIsSpeakerOn = flags[1];
    }

    public static final Parcelable.Creator<CallerInfo> CREATOR = new Parcelable.Creator<CallerInfo>() {
        @Override
        public CallerInfo createFromParcel(Parcel in) {
            return new CallerInfo(in);
        }

        @Override
        public CallerInfo[] newArray(int size) {
            return new CallerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCallJid);
        dest.writeString(mCallName);
        dest.writeString(mCallNum);
        dest.writeInt(mCid);
        dest.writeLong(mCallTime);
        // Both flags travel in one array, mute first and speaker second, matching the order the
        // Parcel constructor unpacks.
        dest.writeBooleanArray(new boolean[] { mIsMute, mIsSpeakerOn });
    }

    public String getCallJid() {
        return mCallJid;
    }

    public void setCallJid(String callJid) {
        mCallJid = callJid;
    }

    public String getCallName() {
        return mCallName;
    }

    public void setCallName(String callName) {
        mCallName = callName;
    }

    public String getCallNum() {
        return mCallNum;
    }

    public void setCallNum(String callNum) {
        mCallNum = callNum;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        mCid = cid;
    }

    public long getCallTime() {
        return mCallTime;
    }

    public void setCallTime(long callTime) {
        mCallTime = callTime;
    }

    public boolean isMute() {
        return mIsMute;
    }

    public void setIsMute(boolean isMute) {
        mIsMute = isMute;
    }

    public boolean isSpeakerOn() {
        return mIsSpeakerOn;
    }

    public void setIsSpeakerOn(boolean isSpeakerOn) {
        mIsSpeakerOn = isSpeakerOn;
    }
}
