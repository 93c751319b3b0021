/*
 * Holds one server push under jeEvent: the name of its first child element and that element's
 * attributes. One Provider is made per namespace and stamps that namespace on each event it reads,
 * so one class serves the org, user and vcard pushes. Readers ask getType for the kind of push and
 * get for its attributes.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A server push about the organisation, the user's account or a name card, received in a
 * message: {@code <jeEvent xmlns="http://ejiahe.com/eim/org|user|vcard"><TYPE attr=".." ../></jeEvent>}.
 * Receive only.
 */
public class ServerEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NS_ORG = "http://ejiahe.com/eim/org";
    public static final String NS_USER = "http://ejiahe.com/eim/user";
    public static final String NS_VCARD = "http://ejiahe.com/eim/vcard";

    /**
     * Fixed at construction and returned by getNamespace, so it matches the provider that parsed
     * the event.
     */
    private final String mNamespace;
    private String mType;
    private final Map<String, String> mAttrs = new HashMap<String, String>();

    public ServerEvent(String namespace) {
        mNamespace = namespace;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    /** The element inside jeEvent, e.g. "removeUser". */
    public String getType() {
        return mType;
    }

    /** The attribute's value, "" if absent. */
    public String get(String name) {
        String value = mAttrs.get(name);
        return value == null ? "" : value;
    }

    @Override
    public String toXML() {
        return null;
    }

    public static class Provider implements PacketExtensionProvider {
        private final String mNamespace;

        public Provider(String namespace) {
            mNamespace = namespace;
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ServerEvent event = new ServerEvent(mNamespace);
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG && event.mType == null) {
                    event.mType = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        event.mAttrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
                eventType = parser.next();
            }
            return event;
        }
    }
}
