/*
 * An immutable holder: the send flag, the local path and the download URL are set once in the
 * constructor and afterwards are only read, since there are no setters.
 */
package com.renlelia.qixin.service;

/**
 * 图片浏览用的一张图（表 nonTextMessages 的一行）：自己发的看本地路径，收到的看下载地址。
 */
public class NonTextImage {
    private boolean mSend;
    private String mPath;
    private String mUrl;

    public NonTextImage(boolean send, String path, String url) {
        mSend = send;
        mPath = path;
        mUrl = url;
    }

    public boolean isSend() {
        return mSend;
    }

    public String getPath() {
        return mPath;
    }

    public String getUrl() {
        return mUrl;
    }
}
