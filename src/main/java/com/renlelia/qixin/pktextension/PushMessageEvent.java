package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message of a public account to its subscriber (the message is from the account's jid):
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><pushMessage><content>text</content></pushMessage></jeEvent>}.
 */
public class PushMessageEvent extends PublicEvent {

    public static final String CHILD = "pushMessage";

    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    protected String childXML() {
        return "<" + CHILD + "><content>" + StringUtils.escapeForXML(mContent) + "</content></" + CHILD + ">";
    }
}
