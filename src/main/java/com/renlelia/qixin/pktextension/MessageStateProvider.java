/*
 * Turns the state event the server sends into a MessageStateEvent. It walks the jeEvent element
 * and handles every processed element it finds inside. A with attribute is passed to setJids, and
 * a messageId attribute is passed to setMessageIds.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a message state event the server sends (same form as MessageStateEvent.toXML):
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/jemessage/state"><processed with="JID"/>
 * <processed messageId="ID"/></jeEvent>} into a MessageStateEvent.
 */
public class MessageStateProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MessageStateEvent event = new MessageStateEvent();
        // The loop stops at the closing tag at the starting depth, which is the end of jeEvent
        // itself.
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Any element not named processed is skipped.
            if (eventType == XmlPullParser.START_TAG && "processed".equals(parser.getName())) {
                String jid = parser.getAttributeValue("", "with");
                String messageId = parser.getAttributeValue("", "messageId");
                // A processed element can carry with, messageId, both or neither. Each attribute
                // that is present is passed on. An absent one gives null and is not passed on.
                if (jid != null) {
                    event.setJids(jid);
                }
                if (messageId != null) {
                    event.setMessageIds(messageId);
                }
            }
            eventType = parser.next();
        }
        return event;
    }
}
