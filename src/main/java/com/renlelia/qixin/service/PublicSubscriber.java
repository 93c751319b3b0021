/*
 * Parcelable pair of jid and name, both fixed at construction and exposed through getters only.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 公众号的一个关注者（只来自服务器，不入库）。
 */
public class PublicSubscriber implements Parcelable {
    private String mJid;
    private String mName;

    public PublicSubscriber(String jid, String name) {
        mJid = jid;
        mName = name;
    }

    /**
     * Reads jid before name, matching writeToParcel; changing the order on one side only would
     * swap the two values after transfer.
     */
    public PublicSubscriber(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
    }

    /**
     * Android looks this field up by name when unparcelling; both methods only delegate.
     */
    public static final Parcelable.Creator<PublicSubscriber> CREATOR = new Parcelable.Creator<PublicSubscriber>() {
        @Override
        public PublicSubscriber createFromParcel(Parcel in) {
            return new PublicSubscriber(in);
        }

        @Override
        public PublicSubscriber[] newArray(int size) {
            return new PublicSubscriber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }
}
