/*
 * Immutable record of one phone-book row: the contact id, the display name, one phone number and a
 * check flag, all set once in the constructor.
 */
package com.renlelia.qixin.service;

/**
 * 手机通讯录联系人（表 localContact），jid 为系统联系人ID。
 */
public class LocalContact {
    private String mJid;
    private String mName;
    private String mPhoneNum;
    private boolean mCheck;

    /**
     * LocalContactManager builds one instance per table row, so a contact with two numbers gives
     * two instances that share a jid.
     */
    public LocalContact(String jid, String name, String phoneNum, boolean check) {
        mJid = jid;
        mName = name;
        mPhoneNum = phoneNum;
        mCheck = check;
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public boolean isCheck() {
        return mCheck;
    }
}
