/*
 * A plain mutable holder whose public fields the session list code fills and reads directly.
 * Nothing is validated or defaulted beyond Java's zero and null for unset fields.
 */
package com.renlelia.qixin.model.entity;

/**
 * 会话列表的一行：表 sessions 的列，加上会话列表查询从其他表带出的名字、状态和头像。
 */
public class SessionBaseInfo {
    public long mRowId;
    public String mParticipant;
    public String mParticipantName;
    public String mLastMessage;
    public String mTimeStamp;
    public String mLastmessageOwner;
    public String mSessionId;
    public String mExistChatroom;
    public String mExistTenement;
    public String mPersonalname;
    public String mSenderName;
    public String mTenementName;
    public String mPublicAccountName;
    public String mAvatarUrl;
    public int mIsUnRead;
    public int mSendState;
    public int mMimeType;
    public int mMemberCount;
    public int mRemindmeFlag;
    public int mPriority;
    public int mShowSessionFlag;
    public int mIsPresenced;
    public int mPublicAccountStatus;
    public int mContactStatus;
    public int mContactSex;
    public int mUnreadFlag;

    @Override
    public String toString() {
        // Prints only a subset, for logs. The two unread fields are joined by a slash, as in
        // "unread: 1/0" for mIsUnRead 1 and mUnreadFlag 0.
        return "{rowId: " + mRowId + ", participant: " + mParticipant + ", name: " + mParticipantName + ", last: "
                + mLastMessage + ", time: " + mTimeStamp + ", unread: " + mIsUnRead + "/" + mUnreadFlag
                + ", priority: " + mPriority + "}";
    }
}
