package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A push of the public-account service:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public">CHILD</jeEvent>}, CHILD written by the event.
 */
abstract class PublicEvent implements PacketExtension {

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
        return "<" + PublicAccountEvent.ELEMENT + " xmlns=\"" + PublicAccountEvent.NAMESPACE + "\">" + childXML()
                + "</" + PublicAccountEvent.ELEMENT + ">";
    }

    /** The event's element inside jeEvent. */
    protected abstract String childXML();
}
