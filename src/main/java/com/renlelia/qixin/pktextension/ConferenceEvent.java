package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * Conference event pushed by the conference server in a message:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/conference"><TYPE attr=".."/></jeEvent>}, TYPE one of
 * member (a member's status), confStatus, confOver.
 */
public class ConferenceEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = ConferenceIQ.NAMESPACE_CONFERENCE;

    private String mType = "";
    private Map<String, String> mAttributes;

    public String getType() {
        return mType;
    }

    public String get(String name) {
        String value = mAttributes == null ? null : mAttributes.get(name);
        return value == null ? "" : value;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            return def;
        }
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
            ConferenceEvent event = new ConferenceEvent();
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG && event.mAttributes == null) {
                    event.mType = parser.getName();
                    event.mAttributes = ConferenceIQ.attributes(parser);
                }
                eventType = parser.next();
            }
            return event;
        }
    }
}
