/*
 * Holds one application entry's display and state data (ids, name, description, icon, url, colour,
 * modification date, client type bits, notify and new flags, message count and sort order) and
 * carries it across Android process or component boundaries as a Parcelable. writeToParcel emits
 * the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order, so the two methods must always change together. The other members are
 * plain accessors over the fields.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AppAgent implements Parcelable {
    /**
     * String fields start as empty strings, so a bare-constructed object returns "" rather than
     * null from these getters; modifyDate has no initializer and stays null until set.
     */
    private String mAppId = "";
    private String mTid = "";
    private String mName = "";
    private String mDesc = "";
    private String mIcon = "";
    private String mUrl = "";
    private String mColor = "";
    private String modifyDate;
    private int mClientType = 0;
    private boolean isNotify = false;
    private String mMsgCount = "";
    private boolean isNew = false;
    private int mSort =0;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a read on only one side shifts every later value into the wrong field.
     */
    public AppAgent(Parcel in) {
        mAppId = in.readString();
        mTid = in.readString();
        mName = in.readString();
        mDesc = in.readString();
        mIcon = in.readString();
        mUrl = in.readString();
        modifyDate = in.readString();
        mClientType = in.readInt();
        // Booleans travel as one-element arrays. readBooleanArray copies into an existing array,
        // and the platform rejects a length that differs from the written one, so the array must
        // stay length 1 on both sides.
        boolean[] isNotifys = new boolean[] { isNotify };
        in.readBooleanArray(isNotifys);
        isNotify = isNotifys[0];
        mMsgCount = in.readString();
        boolean[] isNews = new boolean[] { isNew };
        in.readBooleanArray(isNews);
        isNew = isNews[0];
        mSort = in.readInt();
        mColor = in.readString();
    }

    /**
     * Only the app id is set; every other field keeps its initializer default.
     */
    public AppAgent(String appId) {
        this.mAppId = appId;

    }

    public AppAgent() {

    }

    /**
     * The write order here is the contract for the Parcel constructor, with mSort followed by
     * mColor as the last two values on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppId);
        dest.writeString(mTid);
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeString(mIcon);
        dest.writeString(mUrl);
        dest.writeString(modifyDate);
        dest.writeInt(mClientType);
        boolean[] isNotifys = new boolean[] { isNotify };
        dest.writeBooleanArray(isNotifys);
        dest.writeString(mMsgCount);
        boolean[] isNews = new boolean[] { isNew };
        dest.writeBooleanArray(isNews);
        dest.writeInt(mSort);
        dest.writeString(mColor);
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        this.mTid = tid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getClientType() {
        return mClientType;
    }

    /**
     * Merges bits instead of replacing them: starting from 0, addClientType(1) then
     * addClientType(2) leaves 3, and adding 1 again still leaves 3. setClientType overwrites the
     * whole value.
     */
    public void addClientType(int clientType) {
        this.mClientType |= clientType;
    }

    public void setClientType(int clientType) {
        this.mClientType = clientType;
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void setIsNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

    public String getMsgCount() {
        return mMsgCount;
    }

    public void setMsgCount(String count) {
        this.mMsgCount = count;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        this.mSort = sort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Platform hook used to rebuild instances from a parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AppAgent> CREATOR = new Parcelable.Creator<AppAgent>() {

        @Override
        public AppAgent createFromParcel(Parcel source) {
            return new AppAgent(source);
        }

        @Override
        public AppAgent[] newArray(int size) {
            return new AppAgent[size];
        }
    };

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    @Override
    public String toString() {
        return "AppAgent{" +
                "mTid='" + mTid + '\'' +
                ", mAppId='" + mAppId + '\'' +
                ", mName='" + mName + '\'' +
                ", mDesc='" + mDesc + '\'' +
                ", mIcon='" + mIcon + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", modifyDate='" + modifyDate + '\'' +
                ", mClientType=" + mClientType +
                ", isNew=" + isNew +
                ", isNotify=" + isNotify +
                ", mMsgCount='" + mMsgCount + '\'' +
                ", mSort=" + mSort +
                '}';
    }
}
