/*
 * Parcelable carrying one request to delete an archived message. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them: with, id, type, then the flag as an int.
 * CREATOR rebuilds instances from that stream.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 请服务器删除的一条存档消息：会话对方 with、消息ID、类型（"chatRoomSharedFile" / "offlineFile"），
 * 以及是否同时删掉本地文件。
 */
public class ArchiveMessage implements Parcelable {
    private String mWith;
    private String mId;
    private String mType;
    private boolean mDelLocalFile;

    public ArchiveMessage() {
    }

    /**
     * The read order must match writeToParcel; reordering either side would shift every following
     * field.
     */
    public ArchiveMessage(Parcel in) {
        mWith = in.readString();
        mId = in.readString();
        mType = in.readString();
        // The boolean travels as an int, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        mDelLocalFile = in.readInt() != 0;
    }

    /**
     * Parcelable requires the CREATOR field for unmarshalling.
     */
    public static final Parcelable.Creator<ArchiveMessage> CREATOR = new Parcelable.Creator<ArchiveMessage>() {
        @Override
        public ArchiveMessage createFromParcel(Parcel in) {
            return new ArchiveMessage(in);
        }

        @Override
        public ArchiveMessage[] newArray(int size) {
            return new ArchiveMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only strings and an int are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mWith);
        dest.writeString(mId);
        dest.writeString(mType);
        dest.writeInt(mDelLocalFile ? 1 : 0);
    }

    public String getWith() {
        return mWith;
    }

    public void setWith(String with) {
        mWith = with;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setDelLocalFile(boolean delLocalFile) {
        mDelLocalFile = delLocalFile;
    }
}
