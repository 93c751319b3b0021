package com.renlelia.qixin.utils;

import android.content.Context;

/**
 * What the resident notification shows, as one MPC mark: 0 main page, 1 conference, 16 calling
 * phone, 256 missed phone, 4096 unread message (NotificationUtils.sendResidentNotification).
 */
public class ResidentInfo {

    public static final int MARK_GENERAL = 0;
    public static final int MARK_CONFERENCE = 1;
    public static final int MARK_ON_PHONE = 16;

    private int mMPCMark = MARK_GENERAL;

    public void setGeneralInfo() {
        mMPCMark = MARK_GENERAL;
    }

    public void setOnPhoneInfo() {
        mMPCMark = MARK_ON_PHONE;
    }

    public void setConferenceInfo() {
        mMPCMark = MARK_CONFERENCE;
    }

    public int getMPCMark() {
        return mMPCMark;
    }

    /**
     * {ticker, title, text} for an unread-message notification; null, since this object carries
     * no message details.
     */
    public String[] formatMsgString(Context context) {
        return null;
    }
}
