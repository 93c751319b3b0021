/*
 * Parcelable record of one public account. Jid and name are fixed by the constructor, and the
 * other eleven fields are set afterwards through setters. writeToParcel packs the two booleans
 * into one boolean array placed between status and the icon URLs. The Parcel constructor must
 * unpack them from a two-element array at the same position and in the same order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 公众号（表 publicAccounts）。status 为服务器给的状态，PublicAccountManager 按在线状态更新。
 */
public class PublicAccount implements Parcelable {
    private String mJid;
    private String mName;
    private String mType;
    private int mStatus;
    private boolean mInteractive;
    private boolean mPresenceEnabled;
    private String mIconUrl;// 大图标
    private String mIconSmallUrl;
    private String mDescription;
    private String mTenementId;
    private String mAdmins;
    /**
     * Both dates are kept as the strings supplied; no parsing happens here.
     */
    private String mCreationDate;
    private String mModificationDate;

    /**
     * Only jid and name are set here; the other fields stay null, 0 or false until their setters
     * run.
     */
    public PublicAccount(String jid, String name) {
        mJid = jid;
        mName = name;
    }

    /**
     * Reads in exactly the order writeToParcel writes: jid, name, type, status, the boolean pair,
     * then the seven strings from iconUrl to modificationDate.
     */
    public PublicAccount(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
        mType = in.readString();
        mStatus = in.readInt();
        // readBooleanArray needs an array of the length that was written, so this size must stay
        // two, matching the array built in writeToParcel.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        // Index 0 is interactive and index 1 is presence-enabled, the same order as written.
        mInteractive = flags[0];
        mPresenceEnabled = flags[1];
        mIconUrl = in.readString();
        mIconSmallUrl = in.readString();
        mDescription = in.readString();
        mTenementId = in.readString();
        mAdmins = in.readString();
        mCreationDate = in.readString();
        mModificationDate = in.readString();
    }

    /**
     * Android looks this field up by name when unparcelling; both methods only delegate.
     */
    public static final Parcelable.Creator<PublicAccount> CREATOR = new Parcelable.Creator<PublicAccount>() {
        @Override
        public PublicAccount createFromParcel(Parcel in) {
            return new PublicAccount(in);
        }

        @Override
        public PublicAccount[] newArray(int size) {
            return new PublicAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeInt(mStatus);
        // The array sits between status and iconUrl in the format; adding a flag means growing
        // both this array and the one read in the Parcel constructor.
        dest.writeBooleanArray(new boolean[] { mInteractive, mPresenceEnabled });
        dest.writeString(mIconUrl);
        dest.writeString(mIconSmallUrl);
        dest.writeString(mDescription);
        dest.writeString(mTenementId);
        dest.writeString(mAdmins);
        dest.writeString(mCreationDate);
        dest.writeString(mModificationDate);
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public void setInteractive(boolean interactive) {
        mInteractive = interactive;
    }

    public boolean isPresenceEnabled() {
        return mPresenceEnabled;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        mPresenceEnabled = presenceEnabled;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getIconSmallUrl() {
        return mIconSmallUrl;
    }

    public void setIconSmallUrl(String iconSmallUrl) {
        mIconSmallUrl = iconSmallUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTenementId() {
        return mTenementId;
    }

    public void setTenementId(String tenementId) {
        mTenementId = tenementId;
    }

    public String getAdmins() {
        return mAdmins;
    }

    public void setAdmins(String admins) {
        mAdmins = admins;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(String creationDate) {
        mCreationDate = creationDate;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(String modificationDate) {
        mModificationDate = modificationDate;
    }
}
