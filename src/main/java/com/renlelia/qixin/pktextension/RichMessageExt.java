package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 富消息包扩展（文件、文本、图片、语音、新闻）：
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/richmessage"><item type="..">..</item>*</jeEvent>}。
 * 由 RichMessageProvider 解析，每个 item 一个 Session*Ext，按文档顺序。
 */
public class RichMessageExt implements PacketExtension {

    public static final String ELEMENT = "jeEvent";

    public static final String NAMESPACE = "http://ejiahe.com/eim/richmessage";

    private final List<Object> mRichMsgs = new ArrayList<Object>();

    public List<Object> getRichMsgs() {
        return mRichMsgs;
    }

    public void addRichMsgs(Object richMsg) {
        mRichMsgs.add(richMsg);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /** Received only: the client never sends rich items in this form. */
    @Override
    public String toXML() {
        return null;
    }
}
