/*
 * Server card for one phone-book contact: a jid, a nickname, and eight lists of emails and
 * numbers. The getters return the lists themselves, so callers fill a card by adding to them.
 * LocalContactManager puts each of a contact's numbers into the work-cell list and leaves the
 * other lists empty.
 */
package com.renlelia.qixin.service;

import java.util.ArrayList;

/**
 * 上传到服务器的手机联系人名片（表 externalvcards 的各列），每类号码、邮箱一个列表。
 */
public class LocalVcard {
    private String mJid;
    private String mNickName;
    /**
     * Every list starts empty rather than null, so callers can add to any list without checking
     * first.
     */
    private ArrayList<String> mCompanyEmailList = new ArrayList<String>();
    private ArrayList<String> mHomeEmailList = new ArrayList<String>();
    private ArrayList<String> mWorkCellNumList = new ArrayList<String>();
    private ArrayList<String> mWorkVoiceNumList = new ArrayList<String>();
    private ArrayList<String> mWorkPagerNumList = new ArrayList<String>();
    private ArrayList<String> mWorkFaxNumList = new ArrayList<String>();
    private ArrayList<String> mHomeCellNumList = new ArrayList<String>();
    private ArrayList<String> mHomeVoiceNumList = new ArrayList<String>();

    public LocalVcard(String jid, String nickName) {
        mJid = jid;
        mNickName = nickName;
    }

    public String getJid() {
        return mJid;
    }

    public String getNickName() {
        return mNickName;
    }

    public ArrayList<String> getCompanyEmailList() {
        return mCompanyEmailList;
    }

    public ArrayList<String> getHomeEmailList() {
        return mHomeEmailList;
    }

    /**
     * Returns the live list; anything added through it becomes part of this card.
     */
    public ArrayList<String> getWorkCellNumList() {
        return mWorkCellNumList;
    }

    public ArrayList<String> getWorkVoiceNumList() {
        return mWorkVoiceNumList;
    }

    public ArrayList<String> getWorkPagerNumList() {
        return mWorkPagerNumList;
    }

    public ArrayList<String> getWorkFaxNumList() {
        return mWorkFaxNumList;
    }

    public ArrayList<String> getHomeCellNumList() {
        return mHomeCellNumList;
    }

    public ArrayList<String> getHomeVoiceNumList() {
        return mHomeVoiceNumList;
    }
}
