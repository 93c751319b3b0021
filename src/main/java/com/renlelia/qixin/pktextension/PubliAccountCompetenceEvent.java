package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Pushed by the public-account service when the user's rights on an account changed:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><competence/></jeEvent>}; the client takes
 * no action on it.
 */
public class PubliAccountCompetenceEvent implements PacketExtension {

    public static final String CHILD = "competence";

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
                + "/></" + PublicAccountEvent.ELEMENT + ">";
    }
}
