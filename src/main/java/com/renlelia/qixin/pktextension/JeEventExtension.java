package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * A {@code <jeEvent xmlns=".."><TYPE attr=".."/></jeEvent>} a server component pushes in a
 * message (receive only): the child's name is the event's type, its attributes the values.
 */
public abstract class JeEventExtension implements PacketExtension {

    public static final String ELEMENT = "jeEvent";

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
    public String toXML() {
        return null;
    }

    /** Reads the first child of the jeEvent element into the event and returns it. */
    static JeEventExtension parse(XmlPullParser parser, JeEventExtension event) throws Exception {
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
