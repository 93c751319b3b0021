package com.renlelia.qixin.utils;

import android.content.Context;

import com.renlelia.qixin.R;

/**
 * What the resident notification shows, as one MPC mark: 0 main page, 1 conference, 16 calling
 * phone, 256 missed phone, 4096 unread message (NotificationUtils.sendResidentNotification).
 */
public class ResidentInfo {

    public static final int MARK_GENERAL = 0;
    public static final int MARK_CONFERENCE = 1;
    public static final int MARK_ON_PHONE = 16;
    public static final int MARK_MISS_PHONE = 256;
    public static final int MARK_UNREAD_MSG = 4096;

    private int mMPCMark = MARK_GENERAL;
    private String mSenderName;
    private String mMsgText;

    public void setGeneralInfo() {
        mMPCMark = MARK_GENERAL;
    }

    public void setOnPhoneInfo() {
        mMPCMark = MARK_ON_PHONE;
    }

    public void setConferenceInfo() {
        mMPCMark = MARK_CONFERENCE;
    }

    public void setMissPhoneInfo() {
        mMPCMark = MARK_MISS_PHONE;
    }

    /** An unread message: who sent it and its text. */
    public void setUnreadMsgInfo(String senderName, String msgText) {
        mMPCMark = MARK_UNREAD_MSG;
        mSenderName = senderName;
        mMsgText = msgText;
    }

    public int getMPCMark() {
        return mMPCMark;
    }

    /**
     * {ticker, title, text} for an unread-message notification: the sender and the text, or "有新消息"
     * in place of the text when the show-message-content setting is off.
     */
    public String[] formatMsgString(Context context) {
        String text = PrefUtils.getShowMsgContent(context) ? mMsgText : context.getString(R.string.new_message);
        return new String[] { mSenderName + ": " + text, mSenderName, text };
    }
}
