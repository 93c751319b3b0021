package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Conference event pushed by the conference server in a message:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/conference"><TYPE attr=".."/></jeEvent>}, TYPE one of
 * member (a member's status), confStatus, confOver.
 */
public class ConferenceEvent extends JeEventExtension {

    public static final String NAMESPACE = ConferenceIQ.NAMESPACE_CONFERENCE;

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return parse(parser, new ConferenceEvent());
        }
    }
}
