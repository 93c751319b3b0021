package com.renlelia.qixin.pktextension;

/**
 * 富消息里的文件项：{@code <item type="sessionFile"><id/><name/><size/><downloadURL/><digest/></item>}。
 * 图片项（SessionImageExt）字段相同。
 */
public class SessionFileExt {

    private String mType;

    private String mId;

    private String mName;

    private long mFileSize;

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

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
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
