/*
 * Sends an empty request for the user's system properties and, through its Provider, reads the
 * reply into a map from name to value.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the user's system properties:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/systemproperty"/>}; the answer holds one
 * {@code <property name="key">value</property>} per property.
 */
public class SystemPropertyIQ extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/systemproperty";

    private final Map<String, String> mProperties = new HashMap<String, String>();

    public Map<String, String> getProperties() {
        return mProperties;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            SystemPropertyIQ iq = new SystemPropertyIQ();
            // The parser starts on the jeExtension start tag, and reading stops at its end tag.
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG && "property".equals(parser.getName())) {
                    String name = parser.getAttributeValue("", "name");
                    // nextText leaves the parser on the property's end tag, so the next call moves
                    // past it. A repeated name keeps the last value, and a property without a name
                    // is stored under a null key.
                    iq.mProperties.put(name, parser.nextText());
                }
                eventType = parser.next();
            }
            return iq;
        }
    }
}
