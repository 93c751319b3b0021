package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Group-chat event the jeconference component sends to members (receive only):
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/chatroom"><TYPE room=".." operator=".."/></jeEvent>},
 * TYPE one of changed (room created or its members/info changed), removed (the receiver was taken
 * out of the room), deleted (the room was dissolved).
 */
public class ChatRoomEvent extends JeEventExtension {

    public static final String NAMESPACE = JeExtensionIQ.NAMESPACE_CHATROOM;

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return parse(parser, new ChatRoomEvent());
        }
    }
}
