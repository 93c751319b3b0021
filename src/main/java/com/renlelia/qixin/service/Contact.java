/*
 * Holds one organisation contact, made up of a fixed JID set at construction plus name, pinyin
 * forms, status, status time and sex, and builds the xmpp: URI used to open a chat.
 */
package com.renlelia.qixin.service;

import android.net.Uri;

/**
 * 组织通讯录联系人（表 contacts）。
 */
public class Contact {
    private String mJid;
    private String mName;
    private String mPinYin;
    private String mShortPinYin;
    private int mStatus;
    private String mStatusUpdateTime;
    private String mSex;

    /**
     * The JID has no setter, so it stays the one given here.
     */
    public Contact(String jid) {
        mJid = jid;
    }

    /**
     * 打开聊天用的 URI，形如 xmpp:user@domain。
     */
    public static Uri makeXmppUri(String jid) {
        // Uri.encode leaves "@" and "/" as they are and escapes the rest, so "a b@host/res"
        // becomes "xmpp:a%20b@host/res".
        return Uri.parse("xmpp:" + Uri.encode(jid, "@/"));
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPinYin() {
        return mPinYin;
    }

    public void setPinYin(String pinYin) {
        mPinYin = pinYin;
    }

    public void setShortPinYin(String shortPinYin) {
        mShortPinYin = shortPinYin;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public void setStatusUpdateTime(String statusUpdateTime) {
        mStatusUpdateTime = statusUpdateTime;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        mSex = sex;
    }
}
