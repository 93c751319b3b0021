package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A message of a public account to its subscriber (the message is from the account's jid):
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><pushMessage><content>text</content></pushMessage></jeEvent>}.
 */
public class PushMessageEvent implements PacketExtension {

    public static final String CHILD = "pushMessage";

    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public String getElementName() {
        return PublicAccountEvent.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return PublicAccountEvent.NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + PublicAccountEvent.ELEMENT + " xmlns=\"" + PublicAccountEvent.NAMESPACE + "\"><" + CHILD
                + "><content>" + StringUtils.escapeForXML(mContent) + "</content></" + CHILD + "></"
                + PublicAccountEvent.ELEMENT + ">";
    }
}
