/*
 * Plain holder of the fields that file, image and voice items of a rich message share, filled by
 * setters while an item is parsed. Every field stays null until set; subclasses add their own
 * value, the size for files and the length for voice.
 */
package com.renlelia.qixin.pktextension;

/**
 * What a rich message's file and voice items share: {@code <item type=".."><id/><name/><downloadURL/><digest/></item>}.
 */
public abstract class SessionItemExt {

    private String mType;

    private String mId;

    private String mName;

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
