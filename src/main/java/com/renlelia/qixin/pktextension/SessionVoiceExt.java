package com.renlelia.qixin.pktextension;

/**
 * 富消息里的语音项：{@code <item type="voice"><id/><name/><length/><downloadURL/><digest/></item>}，
 * length 为时长（秒）。
 */
public class SessionVoiceExt {

    private String mType;

    private String mId;

    private String mName;

    private long mLength;

    private String mDownloadURL;

    private String mDigest;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public String getDownloadURL() {
        return mDownloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        mDownloadURL = downloadURL;
    }

    public String getDigest() {
        return mDigest;
    }

    public void setDigest(String digest) {
        mDigest = digest;
    }
}
