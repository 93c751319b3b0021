/*
 * Records one friend request from one party to another, with a status string, a modification time
 * and a checked flag, and passes it between components as a Parcelable. The status is meant to be
 * one of the STATUS_ values, though setApplyStatus accepts any string.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 好友申请
 */

public class FriendApply implements Parcelable{
    public static String STATUS_ALL="all"; //全部
    public static String STATUS_APPLYING="applying"; //申请中
    public static String STATUS_REFUSE="refuse"; //拒绝
    public static String STATUS_ACCEPT ="accept"; //同意

    private String from;
    private String to;
    private String applyStatus;
    private String modificationTime;
    private boolean isChecked;

    public FriendApply() {
        super();
    }
    /**
     * Status and modification time stay null and the checked flag stays false until set.
     */
    public FriendApply(String from,String to) {
        this.from=from;
        this.to=to;
    }

    /**
     * Reads the four strings and then one byte, in writeToParcel's order; any nonzero byte means
     * checked.
     */
    protected FriendApply(Parcel in) {
        from = in.readString();
        to = in.readString();
        applyStatus = in.readString();
        modificationTime = in.readString();
        isChecked = in.readByte() != 0;
    }

    public String getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(String applyStatus) {
        this.applyStatus = applyStatus;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean checked) {
        isChecked = checked;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(String modificationTime) {
        this.modificationTime = modificationTime;
    }

    public static final Creator<FriendApply> CREATOR = new Creator<FriendApply>() {
        @Override
        public FriendApply createFromParcel(Parcel in) {
            return new FriendApply(in);
        }

        @Override
        public FriendApply[] newArray(int size) {
            return new FriendApply[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(applyStatus);
        dest.writeString(modificationTime);
        // The flag is stored as a single byte, 1 for true and 0 for false, rather than as a
        // boolean array.
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }
}
