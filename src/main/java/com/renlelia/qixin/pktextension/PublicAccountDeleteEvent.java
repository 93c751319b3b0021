package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Pushed by the public-account service when an account was deleted:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><accountDeleted jid=".."/></jeEvent>}.
 */
public class PublicAccountDeleteEvent implements PacketExtension {

    public static final String CHILD = "accountDeleted";

    private String mJid;

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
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
                + " jid=\"" + StringUtils.escapeForXML(mJid) + "\"/></" + PublicAccountEvent.ELEMENT + ">";
    }
}
