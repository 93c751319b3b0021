/*
 * A value for one room member (jid, display name and role) passed across processes as a
 * Parcelable. ChatRoomManager.getChatRoom builds it from the member_jid, member_name and role
 * columns. writeToParcel and the Parcel constructor both use the order jid, name, role, so a new
 * field must be added to both at the same position.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群成员（表 roomMembers）。
 */
public class ChatRoomMember implements Parcelable {
    private String mJid;
    private String mName;
    private String mRole;

    /**
     * Fields are set only here or from a Parcel, and no setters exist, so a member does not change
     * after construction.
     */
    public ChatRoomMember(String jid, String name, String role) {
        mJid = jid;
        mName = name;
        mRole = role;
    }

    public ChatRoomMember(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
        mRole = in.readString();
    }

    /**
     * Android locates this static field by name to unparcel members, including inside a parcelled
     * room.
     */
    public static final Parcelable.Creator<ChatRoomMember> CREATOR = new Parcelable.Creator<ChatRoomMember>() {
        @Override
        public ChatRoomMember createFromParcel(Parcel in) {
            return new ChatRoomMember(in);
        }

        @Override
        public ChatRoomMember[] newArray(int size) {
            return new ChatRoomMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null as null, so a member without a name or role
        // survives the round trip.
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mRole);
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public String getRole() {
        return mRole;
    }
}
