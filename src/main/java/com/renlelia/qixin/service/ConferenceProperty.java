/*
 * Carries one conference's data between the conference screens and ConferenceManager, and can be
 * sent in a Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel()
 * writes them, the member list included through ConfMemberInfo.CREATOR, so adding or moving a
 * field means changing both in step. ConferenceManager fills it from server answers in
 * getConfMembers() and from confOver notices. It also reads the title, type, members and chairman
 * from it in makeConference().
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起或结束一次会议时交给会议管理器的全部信息：标题、类型、呼叫方式、成员、主持人、时间、
 * 服务器会议序号与本地序号、会议ID和接入号。
 */
public class ConferenceProperty implements Parcelable {
    private String mConfTitle;
    private int mConfType;
    private int mCallType;
    /**
     * Kept apart from the list; getConfMembers() sets it to the list size, and other creators must
     * set it themselves.
     */
    private int mMemberCount;
    /**
     * Starts as an empty list so the Parcel constructor can fill it with readTypedList(), which
     * needs a list to read into.
     */
    private List<ConfMemberInfo> mListMemberInfo = new ArrayList<ConfMemberInfo>();
    private String mChairMan;
    private String mStartTime;// yyyyMMdd00HHmm
    private String mStartNowTime;// 毫秒数
    private String mConfSerial;
    private String mLocalConfSerial;
    private String mConfId;
    private String mConfWireNum;

    public ConferenceProperty() {
    }

    public ConferenceProperty(Parcel in) {
        mConfTitle = in.readString();
        mConfType = in.readInt();
        mCallType = in.readInt();
        mMemberCount = in.readInt();
        // Must keep the same position as writeTypedList in writeToParcel(); otherwise every field
        // after it would be read from the wrong bytes.
        in.readTypedList(mListMemberInfo, ConfMemberInfo.CREATOR);
        mChairMan = in.readString();
        mStartTime = in.readString();
        mStartNowTime = in.readString();
        mConfSerial = in.readString();
        mLocalConfSerial = in.readString();
        mConfId = in.readString();
        mConfWireNum = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it hands each one to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ConferenceProperty> CREATOR = new Parcelable.Creator<ConferenceProperty>() {
        @Override
        public ConferenceProperty createFromParcel(Parcel in) {
            return new ConferenceProperty(in);
        }

        @Override
        public ConferenceProperty[] newArray(int size) {
            return new ConferenceProperty[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfTitle);
        dest.writeInt(mConfType);
        dest.writeInt(mCallType);
        dest.writeInt(mMemberCount);
        dest.writeTypedList(mListMemberInfo);
        dest.writeString(mChairMan);
        dest.writeString(mStartTime);
        dest.writeString(mStartNowTime);
        dest.writeString(mConfSerial);
        dest.writeString(mLocalConfSerial);
        dest.writeString(mConfId);
        dest.writeString(mConfWireNum);
    }

    public String getConfTitle() {
        return mConfTitle;
    }

    public void setConfTitle(String confTitle) {
        mConfTitle = confTitle;
    }

    public int getConfType() {
        return mConfType;
    }

    public void setConfType(int confType) {
        mConfType = confType;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    public void setMemberCount(int memberCount) {
        mMemberCount = memberCount;
    }

    public List<ConfMemberInfo> getListMemberInfo() {
        // Returns the list itself; makeConference() reads it to pick the members it sends.
        return mListMemberInfo;
    }

    public void setListMemberInfo(List<ConfMemberInfo> listMemberInfo) {
        // Replaces the list reference; the entries are not copied.
        mListMemberInfo = listMemberInfo;
    }

    public String getChairMan() {
        return mChairMan;
    }

    public void setChairMan(String chairMan) {
        mChairMan = chairMan;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getStartNowTime() {
        return mStartNowTime;
    }

    public void setStartNowTime(String startNowTime) {
        mStartNowTime = startNowTime;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String confSerial) {
        mConfSerial = confSerial;
    }

    public void setLocalConfSerial(String localConfSerial) {
        mLocalConfSerial = localConfSerial;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String confId) {
        mConfId = confId;
    }

    public String getConfWireNum() {
        return mConfWireNum;
    }

    public void setConfWireNum(String confWireNum) {
        mConfWireNum = confWireNum;
    }
}
