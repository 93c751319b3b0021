package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * The answer of a consulting (customer-service) public account:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><consultResp consult="true|false"><content>text</content></consultResp></jeEvent>}.
 * consult="true" only acknowledges the consultation; the text is the jeEvent's "content" value,
 * which Message.getContent() reads from a DefaultPacketExtension.
 */
public class ConsultRespEvent extends DefaultPacketExtension {

    public static final String CHILD = "consultResp";

    private boolean mConsult;

    public ConsultRespEvent() {
        super(PublicAccountEvent.ELEMENT, PublicAccountEvent.NAMESPACE);
    }

    public boolean isConsult() {
        return mConsult;
    }

    public void setConsult(boolean consult) {
        mConsult = consult;
    }
}
