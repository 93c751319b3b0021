package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * Group-chat event the jeconference component sends to members (receive only):
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/chatroom"><TYPE room=".." operator=".."/></jeEvent>},
 * TYPE one of changed (room created or its members/info changed), removed (the receiver was taken
 * out of the room), deleted (the room was dissolved).
 */
public class ChatRoomEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = JeExtensionIQ.NAMESPACE_CHATROOM;

    private String mType = "";
    private Map<String, String> mAttributes;

    public String getType() {
        return mType;
    }

    public String get(String name) {
        String value = mAttributes == null ? null : mAttributes.get(name);
        return value == null ? "" : value;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return null;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ChatRoomEvent event = new ChatRoomEvent();
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG && event.mAttributes == null) {
                    event.mType = parser.getName();
                    event.mAttributes = JeExtensionIQ.attributes(parser);
                }
                eventType = parser.next();
            }
            return event;
        }
    }
}
