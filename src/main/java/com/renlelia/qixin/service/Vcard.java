/*
 * A contact card that can travel in a Parcel: twelve strings, then the TenementInfo list, then the
 * meta entry count followed by key and Meta pairs. The Parcel constructor reads them in the same
 * order. The phone accessors build PhoneNum objects from the raw strings each time they are
 * called. The list and the map are handed out as the live objects.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织通讯录里一个人的名片（表 vcards），加上任职列表和字段显示规则。SIP 账号存在 workPager 列。
 * mMetaMap 的键为 "mobile"、"email"，值为 Meta。
 */
public class Vcard implements Parcelable {
    /**
     * Type tags carried by the PhoneNum values that getWorkCell and getSipAccount build.
     */
    public static final int PHONE_TYPE_WORK_CELL = 1;
    public static final int PHONE_TYPE_SIP = 2;

    private String mJid;
    private String mNickName;
    private String mEngName;
    private String mSex;// "1" 男
    private String mCompanyEmail;
    private String mWorkCell;
    private String mSipAccount;
    private String mPinyin;
    private String mShortPinyin;
    private String mSignatrue;
    private String mAvatarUrl;
    private String mVersion;
    /**
     * Created empty, so the Parcel constructor fills them in place and the getters never return
     * null.
     */
    private List<TenementInfo> mTenementList = new ArrayList<TenementInfo>();
    private Map<String, Meta> mMetaMap = new HashMap<String, Meta>();

    public Vcard(String jid) {
        mJid = jid;
    }

    public Vcard(Parcel in) {
        mJid = in.readString();
        mNickName = in.readString();
        mEngName = in.readString();
        mSex = in.readString();
        mCompanyEmail = in.readString();
        mWorkCell = in.readString();
        mSipAccount = in.readString();
        mPinyin = in.readString();
        mShortPinyin = in.readString();
        mSignatrue = in.readString();
        mAvatarUrl = in.readString();
        mVersion = in.readString();
        // Every TenementInfo is read back through its own Parcel constructor, in the order
        // writeTypedList wrote them.
        in.readTypedList(mTenementList, TenementInfo.CREATOR);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            mMetaMap.put(in.readString(), Meta.CREATOR.createFromParcel(in));
        }
    }

    public static final Parcelable.Creator<Vcard> CREATOR = new Parcelable.Creator<Vcard>() {
        @Override
        public Vcard createFromParcel(Parcel in) {
            return new Vcard(in);
        }

        @Override
        public Vcard[] newArray(int size) {
            return new Vcard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mNickName);
        dest.writeString(mEngName);
        dest.writeString(mSex);
        dest.writeString(mCompanyEmail);
        dest.writeString(mWorkCell);
        dest.writeString(mSipAccount);
        dest.writeString(mPinyin);
        dest.writeString(mShortPinyin);
        dest.writeString(mSignatrue);
        dest.writeString(mAvatarUrl);
        dest.writeString(mVersion);
        dest.writeTypedList(mTenementList);
        dest.writeInt(mMetaMap.size());
        for (Map.Entry<String, Meta> e : mMetaMap.entrySet()) {
            dest.writeString(e.getKey());
            e.getValue().writeToParcel(dest, flags);
        }
    }

    public String getJid() {
        return mJid;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getEngName() {
        return mEngName;
    }

    public void setEngName(String engName) {
        mEngName = engName;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getCompanyEmail() {
        return mCompanyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        mCompanyEmail = companyEmail;
    }

    /**
     * 从不为 null；没有手机号时号码为 ""。
     */
    public PhoneNum getWorkCell() {
        // A null mWorkCell becomes "", so callers always get a PhoneNum.
        return new PhoneNum(mWorkCell == null ? "" : mWorkCell, PHONE_TYPE_WORK_CELL);
    }

    public void setWorkCell(String workCell) {
        mWorkCell = workCell;
    }

    /**
     * 没有 SIP 账号时为 null。
     */
    public PhoneNum getSipAccount() {
        // Both null and "" count as having no SIP account.
        return TextUtils.isEmpty(mSipAccount) ? null : new PhoneNum(mSipAccount, PHONE_TYPE_SIP);
    }

    public void setSipAccount(String sipAccount) {
        mSipAccount = sipAccount;
    }

    /**
     * 可拨打的号码：手机、SIP 账号（有则列出）。
     */
    public List<PhoneNum> getPhoneList() {
        // Example: a workCell of "" and a SIP account of "8001" give a one-item list holding only
        // the SIP entry; when both are empty, the list is empty.
        List<PhoneNum> list = new ArrayList<PhoneNum>();
        if (!TextUtils.isEmpty(mWorkCell)) {
            list.add(getWorkCell());
        }
        if (!TextUtils.isEmpty(mSipAccount)) {
            list.add(getSipAccount());
        }
        return list;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String pinyin) {
        mPinyin = pinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String shortPinyin) {
        mShortPinyin = shortPinyin;
    }

    public String getSignatrue() {
        return mSignatrue;
    }

    public void setSignatrue(String signatrue) {
        mSignatrue = signatrue;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public List<TenementInfo> getTenementList() {
        return mTenementList;
    }

    public Map<String, Meta> getMetaMap() {
        return mMetaMap;
    }

    @Override
    public String toString() {
        // Only jid, nickname, work cell and SIP account appear here; the other fields are left
        // out.
        return "{jid: " + mJid + ", nickname: " + mNickName + ", workCell: " + mWorkCell + ", sip: " + mSipAccount + "}";
    }
}
