/*
 * A file item of a rich message: the shared item fields plus the file size read from its size
 * element.
 */
package com.renlelia.qixin.pktextension;

/**
 * 富消息里的文件项：{@code <item type="sessionFile"><id/><name/><size/><downloadURL/><digest/></item>}。
 * 图片项（SessionImageExt）字段相同。
 */
public class SessionFileExt extends SessionItemExt {

    private long mFileSize;

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }
}
