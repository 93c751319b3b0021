/*
 * A text item of a rich message: a type and a text content, each null until its setter is called.
 */
package com.renlelia.qixin.pktextension;

/**
 * 富消息里的文本项：{@code <item type="text"><content>..</content></item>}。
 */
public class SessionTextExt {

    private String mType;

    private String mContent;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
