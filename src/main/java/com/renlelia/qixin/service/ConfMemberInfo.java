/*
 * Carries one conference participant: name, phone number, sip, mail, jid, mobile, role, call
 * status, error code, member id and a checked flag, plus an optional Vcard. Instances are built
 * empty, from a Vcard with an optional phone, from a name, jid and raw number, or from a Parcel.
 * writeToParcel and the Parcel constructor share the same field order, with the PhoneNum object
 * last. Attaching a Vcard through setVcard refills the identity fields from it and resets role,
 * status and member id to -1.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ConfMemberInfo implements Parcelable {
    private static String TAG = ConfMemberInfo.class.getSimpleName();

    /**
     * Call-state values meant for mStatus, which starts at -1 until a state is set.
     */
    public static final int STATE_FAIL = 0; // 会议呼叫状态/tag。呼叫失败
    public static final int STATE_CALLING = 1; // 会议呼叫状态/tag。呼叫中。
    public static final int STATE_CONNECTED = 2; // 会议呼叫状态/tag。已会议中。
    public static final int STATE_CHAIRMAN = 3; // 会议呼叫状态/tag。已会议中，且主持人。
    public static final int STATE_PUTHAND = 4; // 会议呼叫状态/tag。已会议申请发言。
    public static final int STATE_DELETED = 5; // 会议呼叫状态/tag。会议已真正删除。

    /**
     * Error values meant for mErrorCode; ERROR_DEFAULT equals the field's initial value of -1.
     */
    public static final int ERROR_DEFAULT = -1; // 默认错误代码
    public static final int ERROR_HANPUP = 0; // 会议内主动挂断。会议相关string：挂断。
    public static final int ERROR_OFFLINE = 1; // 被叫不在线。会议相关string：不在线。
    public static final int ERROR_BUSY = 2; // 被叫繁忙。会议相关string：繁忙。
    public static final int ERROR_TIMEOUT_NO_VOICE = 1; // 本人超时无语音时强挂。会议相关string：超时无语音。
    public static final int ERROR_NOT_EXIST = 3; // 被叫号码不存在。
    public static final int ERROR_TIMEOUT = 0; // 被叫未响应，超时失败。
    public static final int ERROR_SER_ERROR = 3; // 服务器错误。
    public static final int ERROR_REPEAT = 4; // 重复呼叫。
    public static final int ERROR_OUTLINEBUSY = 5; // 号码外线繁忙
    public static final int ERROR_AUDIO_ERROR = 2; // 音频初始化或流故障。
    public static final int ERROR_HANGUPED = 4; // 被叫已经挂断。
    public static final int ERROR_LACKOFTIEM = 6; //本地时长不足
    public static final int ERROR_LACKOFCITYTIEM = 7; //城市内线时长不足
    public static final int ERROR_LACKOFINLANDYTIEM = 8; //国内长途时长不足
    public static final int ERROR_LACKOFINTERNATIONALTIEM = 9; //国际及港澳台时长不足
    public static final int ERROR_OTHER= 10; //其他原因

    /**
     * Role values for mRole; the field starts at -1, outside this range, until a role is set.
     */
    public static final int ROLE_AUDIENCE = 0; // 会中与会角色/tag。旁听人员。
    public static final int ROLE_NORMAL = 1; // 会中与会角色/tag。普通人员。
    public static final int ROLE_CHAIRMAN = 2; // 会中与会角色/tag。主持人。
    
    private String mName = "";
    private PhoneNum mPhone = null;
    private String mSip = "";
    private String mMail = "";
    private String mJid = "";
    private String mMobile = "";
    /**
     * Starts at 1.0. setMatchValue takes no argument and only ever sets it to 0.
     */
    private Double mMatchValue = 1.0; // 匹配值
    private int mRole = -1;
    private int mStatus = -1;
    private int mErrorCode = -1;
    private int mMemberId = -1;
    private boolean mChecked = false;
    private int mVersion = -1;

    /** 会议成员的 Vcard */
    private Vcard mVcard;

    public ConfMemberInfo() {

    }

    /**
     * A null phone falls back to the Vcard's work cell, and a missing sip account leaves mSip as
     * "" rather than null. The vcard must be non-null because its methods are called directly, and
     * it is read but not kept, so getVCard returns null until setVcard is called.
     */
    public ConfMemberInfo(Vcard vcard, PhoneNum phone) {
        mName = vcard.getNickName();
        mPhone = (phone == null) ? vcard.getWorkCell() : phone;
        mSip = vcard.getSipAccount() == null ? "" : vcard.getSipAccount().getPhoneNum();
        mMail = vcard.getCompanyEmail();
        mJid = vcard.getJid();
    }

    /**
     * An empty or null name is replaced by the number, so a name of "" with phoneNum "5550123"
     * gives mName "5550123". The number and type are wrapped in a new PhoneNum.
     */
    public ConfMemberInfo(String name, String jid, String phoneNum, int type){
        mName = TextUtils.isEmpty(name) ? phoneNum :name;
        mJid = jid;
        mPhone = new PhoneNum(phoneNum, type);
    }

    /**
     * Reads in writeToParcel's order: five strings, four ints, a one-element boolean array, then
     * the parcelable PhoneNum, whose class loader is supplied so the object can be rebuilt.
     */
    public ConfMemberInfo(Parcel in) {
        mName = in.readString();
        mSip = in.readString();
        mJid = in.readString();
        mMobile = in.readString();
        mMail = in.readString();
        mRole = in.readInt();
        mMemberId = in.readInt();
        mStatus = in.readInt();
        mErrorCode = in.readInt();
        boolean[] isChecks = new boolean[1];
        in.readBooleanArray(isChecks);
        mChecked = isChecks[0];
        mPhone = (PhoneNum) in.readParcelable(PhoneNum.class.getClassLoader());
    }

    public static final Parcelable.Creator<ConfMemberInfo> CREATOR = new Parcelable.Creator<ConfMemberInfo>() {
        @Override
        public ConfMemberInfo createFromParcel(Parcel in) {
            return new ConfMemberInfo(in);
        }

        @Override
        public ConfMemberInfo[] newArray(int size) {
            return new ConfMemberInfo[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mSip);
        dest.writeString(mJid);
        dest.writeString(mMobile);
        dest.writeString(mMail);
        dest.writeInt(mRole);
        dest.writeInt(mMemberId);
        dest.writeInt(mStatus);
        dest.writeInt(mErrorCode);
        // Written as a one-element array to match the length-1 array the Parcel constructor reads
        // into.
        dest.writeBooleanArray(new boolean[] { mChecked });
        // mPhone may be null, for example after the default constructor. writeParcelable then
        // writes a null marker, and readParcelable returns null on the other side.
        dest.writeParcelable(mPhone, flags);
    }

    public void setMatchValue() {
        this.mMatchValue = 0d;
    }

    public Double getMatchValue() {
        return this.mMatchValue;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    public void setPhone(PhoneNum phone) {
        mPhone = phone;
    }

    /**
     * @return the phone
     */
    public PhoneNum getPhone() {
        return mPhone;
    }

    /**
     * Changes the number inside the current PhoneNum. mPhone must already be set, because after
     * the default constructor it is null and this call would throw.
     */
    public void setPhoneNum(String phone) {
        mPhone.setPhoneNum(phone);
    }

    /**
     * @param mail the mail to set
     */
    public void setMail(String mail) {
        mMail = mail;
    }

    /**
     * @return the mail
     */
    public String getMail() {
        return mMail;
    }

    /**
     * @param sip the sip to set
     */
    public void setSip(String sip) {
        mSip = sip;
    }

    /**
     * @return the sip
     */
    public String getSip() {
        return mSip;
    }

    /**
     * @param jid the jid to set
     */
    public void setJid(String jid) {
        mJid = jid;
    }

    /**
     * @return the jid
     */
    public String getJid() {
        return mJid;
    }

    public void setRole(int role) {
        mRole = role;
    }

    public int getRole() {
        return mRole;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public void setMemberId(int memberId) {
        mMemberId = memberId;
    }

    public int getMemberId() {
        return mMemberId;
    }

    /**
     * @return the vcard
     */
    public Vcard getVCard() {
        return mVcard;
    }

    /**
     * @param vcard the vcard to set
     */
    public void setVcard(Vcard vcard) {
        // Stores the vcard and then copies its fields through initValue, so passing null throws in
        // initValue.
        mVcard = vcard;
        initValue();
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * 根据所传的 Vcard 设置值
     */
    public void initValue() {
        // mSip is overwritten only when the Vcard has a sip account, so an earlier sip value
        // survives otherwise. Role, status and member id return to -1, while error code, phone,
        // mobile and checked state are kept.
        mName = mVcard.getNickName();
        if (mVcard.getSipAccount() != null) {
            mSip = mVcard.getSipAccount().getPhoneNum();
        }
        mMail = mVcard.getCompanyEmail();
        mJid = mVcard.getJid();
        mRole = -1;
        mStatus = -1;
        mMemberId = -1;
    }
}
