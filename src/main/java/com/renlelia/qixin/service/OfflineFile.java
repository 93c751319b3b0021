/*
 * Carries one offline-file record between processes as a Parcelable. The constructor fixes the
 * oid, and setters fill the other fields. writeToParcel and the Parcel constructor must write and
 * read all twelve fields in the same order and with the same types, or the record comes back
 * scrambled.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 离线文件（表 offlineFiles 的一行）。
 */
public class OfflineFile implements Parcelable {
    private String mOid;
    private String mPeer;
    /**
     * Same convention as the offlineFiles direction column, which OfflineTransferManager writes as
     * 1 for a file sent by this account and 0 for one received.
     */
    private int mDirection;
    private String mFileId;
    private String mFileName;
    private String mFilePath;
    private long mFileSize;
    /**
     * An offlineFiles status value, e.g. OfflineTransferManager.STATUS_WAITING (4) or
     * STATUS_REFUSED (9).
     */
    private int mStatus;
    private String mSenderId;
    private String mSenderName;
    /**
     * Kept as the formatted string that DateUtils.getDateString produced when the row was written,
     * not as a Date.
     */
    private String mTimeStamp;
    private String mDownloadUrl;

    public OfflineFile(String oid) {
        mOid = oid;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, dropping or
     * reordering a field on one side only shifts every later read, so all following fields would
     * get the wrong values.
     */
    public OfflineFile(Parcel in) {
        mOid = in.readString();
        mPeer = in.readString();
        mDirection = in.readInt();
        mFileId = in.readString();
        mFileName = in.readString();
        mFilePath = in.readString();
        // Must stay readLong to match writeLong below; reading it as an int would throw every
        // later field out of alignment.
        mFileSize = in.readLong();
        mStatus = in.readInt();
        mSenderId = in.readString();
        mSenderName = in.readString();
        mTimeStamp = in.readString();
        mDownloadUrl = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances; both methods only delegate
     * to the Parcel constructor or allocate an array.
     */
    public static final Parcelable.Creator<OfflineFile> CREATOR = new Parcelable.Creator<OfflineFile>() {
        @Override
        public OfflineFile createFromParcel(Parcel in) {
            return new OfflineFile(in);
        }

        @Override
        public OfflineFile[] newArray(int size) {
            return new OfflineFile[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the format the Parcel constructor reads: oid, peer, direction,
        // fileId, name, path, size, status, senderId, senderName, timestamp, downloadUrl.
        dest.writeString(mOid);
        dest.writeString(mPeer);
        dest.writeInt(mDirection);
        dest.writeString(mFileId);
        dest.writeString(mFileName);
        dest.writeString(mFilePath);
        dest.writeLong(mFileSize);
        dest.writeInt(mStatus);
        dest.writeString(mSenderId);
        dest.writeString(mSenderName);
        dest.writeString(mTimeStamp);
        dest.writeString(mDownloadUrl);
    }

    public String getOid() {
        return mOid;
    }

    public void setPeer(String peer) {
        mPeer = peer;
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }
}
