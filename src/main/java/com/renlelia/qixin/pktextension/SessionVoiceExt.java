/*
 * A voice item of a rich message: the shared item fields plus the recording's length.
 */
package com.renlelia.qixin.pktextension;

/**
 * 富消息里的语音项：{@code <item type="voice"><id/><name/><length/><downloadURL/><digest/></item>}，
 * length 为时长（秒）。
 */
public class SessionVoiceExt extends SessionItemExt {

    private long mLength;

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }
}
