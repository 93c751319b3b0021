/*
 * Describes one multi-user chat room: its jid, subject, description, admin, avatar and dates,
 * pinyin forms of its name, permission flags, and two member lists, one of plain user jids and one
 * of ChatRoomMember objects. It is Parcelable. writeToParcel writes a fixed sequence, and the
 * Parcel constructor, reached through CREATOR, reads the same sequence back, so both must be
 * edited together. The lists are created with the object and handed out by reference, so callers
 * of getUsers and getChatRoomMembers change the room's own lists.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * ChatRoom represents a room (multi-users-chat), mainly containing the bare
 * room jid and its affiliated user jids.
 */

public class ChatRoom implements Parcelable {
    private String mChatRoomJid; // 群聊jid

    private String mSubject; // 群聊主题

    private String mDescription; // 群聊描述
    private String mCreatorJid = ""; // 群创建者
    private int mMemberCount;

    private String mAdmin = ""; // 群管理员

    /**
     * Both lists are created here, before any constructor body runs. This is what lets the Parcel
     * constructor read into them in place.
     */
    private List<String> mUsers = new ArrayList<String>(); // 成员jid列表

    private List<ChatRoomMember> mChatRoomMembers = new ArrayList<ChatRoomMember>(); // 成员列表

    /**
     * Starts at 1. The class only stores and returns it through setNeedToUpdateInfoFlag and
     * getNeedToUpdateInfoFlag and gives the values no meaning of its own.
     */
    private int mNeedToChangeAvatarFlag = 1; // 群头像变化标志

    private String mPinyin;// 群名拼音
    private String mShortPinyin;// 群名拼音首字母

    private String mAvatarUrl = "";
    private String mCreationDate = "";
    private String mModificationDate = "";

    private boolean mMemberInviteFlag; // 邀请标志
    private boolean mMemberExitFlag; // 退出标志
    private boolean mCreateConfEnabled;// 发起音视频标志
    private boolean mApplyAdmin;// 申领管理员标志

    public ChatRoom(String jid) {
        mChatRoomJid = jid;
    }

    /**
     * Reads in the exact order writeToParcel writes: four strings, the user list, the member list,
     * the int flag, five strings, then four booleans.
     */
    public ChatRoom(Parcel in) {
        mChatRoomJid = in.readString();
        mSubject = in.readString();
        mDescription = in.readString();
        mAdmin = in.readString();
        // readStringList fills the existing list rather than creating a new one, so the field must
        // already be non-null at this point.
        in.readStringList(mUsers);
        // The class loader of ChatRoomMember is passed so the platform can rebuild the member
        // objects from the parcel.
        in.readList(mChatRoomMembers, ChatRoomMember.class.getClassLoader());
        mNeedToChangeAvatarFlag = in.readInt();
        mAvatarUrl = in.readString();
        mPinyin = in.readString();
        mShortPinyin = in.readString();
        mCreationDate = in.readString();
        mModificationDate = in.readString();
        // Each boolean is read through a one-element array, matching the single-element arrays
        // written in writeToParcel; the platform rejects a different length.
        boolean[] isInvite = { mMemberInviteFlag };
        in.readBooleanArray(isInvite);
        mMemberInviteFlag = isInvite[0];
        boolean[] isExit = { mMemberExitFlag };
        in.readBooleanArray(isExit);
        mMemberExitFlag = isExit[0];
        boolean[] isCreateConf = { mCreateConfEnabled };
        in.readBooleanArray(isCreateConf);
        mCreateConfEnabled = isCreateConf[0];
        boolean[] isApplyAdmin = { mApplyAdmin };
        in.readBooleanArray(isApplyAdmin);
        mApplyAdmin = isApplyAdmin[0];
    }

    public String getCreatorJid() {
        return mCreatorJid;
    }

    public void setCreatorJid(String jid) {
        mCreatorJid = jid;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    public void setMemberCount(int memberCount) {
        mMemberCount = memberCount;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String mPinyin) {
        this.mPinyin = mPinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String mShortPinyin) {
        this.mShortPinyin = mShortPinyin;
    }

    /**
     * Returns the multi-users-chat jid.
     */
    public String getChatRoomJid() {
        return mChatRoomJid;
    }

    /**
     * Returns the multi-users-chat subject.
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Returns the multi-users-chat description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the multi-users-chat admin.
     */
    public String getAdmin() {
        return mAdmin;
    }

    public void setChatRoomJid(String jid) {
        mChatRoomJid = jid;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setAdmin(String admin) {
        mAdmin = admin;
    }

    public void setNeedToUpdateInfoFlag(int flag) {
        mNeedToChangeAvatarFlag = flag;
    }

    public int getNeedToUpdateInfoFlag() {
        return mNeedToChangeAvatarFlag;
    }

    /**
     * 设置群用户是否有邀请权限
     */
    public void setMemberInviteFlag(boolean flag) {
        this.mMemberInviteFlag = flag;
    }

    /**
     * 获取群用户是否有邀请权限
     */
    public boolean getMemberInviteFlag() {
        return mMemberInviteFlag;
    }

    /**
     * 设置群用户是否有退出群权限
     */
    public void setMemberExitFlag(boolean flag) {
        this.mMemberExitFlag = flag;
    }

    /**
     * 获取群用户是否有退出群权限
     */
    public boolean getMemberExitFlag() {
        return mMemberExitFlag;
    }

    public boolean isCreateConfEnabled() {
        return mCreateConfEnabled;
    }

    public void setCreateConfEnabled(boolean CreateConfEnabled) {
        this.mCreateConfEnabled = CreateConfEnabled;
    }

    public boolean isApplyAdmin() {
        return mApplyAdmin;
    }

    public void setApplyAdmin(boolean applyAdmin) {
        this.mApplyAdmin = applyAdmin;
    }

    public void setCreationDate(String creationDate) {
        mCreationDate = creationDate;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setModificationDate(String modificationDate) {
        mModificationDate = modificationDate;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    /**
     * Returns the live list, not a copy, so a caller's additions are seen by getUser and by the
     * next writeToParcel.
     */
    public List<String> getUsers() {
        return mUsers;
    }

    public List<ChatRoomMember> getChatRoomMembers() {
        return mChatRoomMembers;
    }

    public void addChatRoomMember(ChatRoomMember member) {
        mChatRoomMembers.add(member);
    }

    /**
     * Despite its name this is a membership test: a linear scan over mUsers with equals that
     * returns true at the first match. An empty list gives false, and a null jid never matches
     * because equals(null) is false.
     */
    public boolean getUser(String jid) {
        for (String user : mUsers) {
            if (user.equals(jid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No duplicate check: adding the same jid twice stores it twice, and getUser still just
     * reports true.
     */
    public void addUser(String jid) {
        mUsers.add(jid);
    }

    public void addAllUser(List<String> jid) {
        mUsers.addAll(jid);
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String mAvatarUrl) {
        this.mAvatarUrl = mAvatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the parcel layout the Parcel constructor expects, so any new field
     * must go at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChatRoomJid);
        dest.writeString(mSubject);
        dest.writeString(mDescription);
        dest.writeString(mAdmin);
        dest.writeStringList(mUsers);
        dest.writeList(mChatRoomMembers);
        dest.writeInt(mNeedToChangeAvatarFlag);
        dest.writeString(mAvatarUrl);
        dest.writeString(mPinyin);
        dest.writeString(mShortPinyin);
        dest.writeString(mCreationDate);
        dest.writeString(mModificationDate);
        boolean[] isInviteFlag = { mMemberInviteFlag };
        dest.writeBooleanArray(isInviteFlag);
        boolean[] isExitFlag = { mMemberExitFlag };
        dest.writeBooleanArray(isExitFlag);
        boolean[] isCreateConfFlag = { mCreateConfEnabled };
        dest.writeBooleanArray(isCreateConfFlag);
        boolean[] mIsApplyAdmin = { mApplyAdmin };
        dest.writeBooleanArray(mIsApplyAdmin);
    }

    public static final Parcelable.Creator<ChatRoom> CREATOR = new Parcelable.Creator<ChatRoom>() {

        @Override
        public ChatRoom createFromParcel(Parcel source) {
            return new ChatRoom(source);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }

    };
}
