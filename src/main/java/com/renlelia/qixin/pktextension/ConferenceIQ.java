package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request to, and answer of, the conference server and the SIP (NTX) service:
 * {@code <jeExtension xmlns=NS><OP attr=".."><member .. />*</OP></jeExtension>}. NAMESPACE_NTX
 * answers ntxInfo (sip, host, port, code) and availMinute; NAMESPACE_CONFERENCE answers the
 * conference operations. An answer repeats OP with result="ok" or result="fail" and message.
 */
public class ConferenceIQ extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE_CONFERENCE = "http://ejiahe.com/eim/conference";
    public static final String NAMESPACE_NTX = "http://ejiahe.com/eim/ntx";

    private final String mNamespace;
    private final String mOperation;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();

    public ConferenceIQ(String namespace, String operation) {
        mNamespace = namespace;
        mOperation = operation;
    }

    public ConferenceIQ put(String name, Object value) {
        mAttributes.put(name, value == null ? "" : String.valueOf(value));
        return this;
    }

    public String get(String name) {
        String value = mAttributes.get(name);
        return value == null ? "" : value;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True when the server answered result="ok". */
    public boolean isOk() {
        return "ok".equals(get("result"));
    }

    /** The child elements (members, conferences), each as its attributes. */
    public List<Map<String, String>> getItems() {
        return mItems;
    }

    public ConferenceIQ addItem(Map<String, String> item) {
        mItems.add(item);
        return this;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(ELEMENT).append(" xmlns=\"").append(mNamespace).append("\">");
        buf.append('<').append(mOperation);
        appendAttributes(buf, mAttributes);
        buf.append('>');
        for (Map<String, String> item : mItems) {
            buf.append("<member");
            appendAttributes(buf, item);
            buf.append("/>");
        }
        buf.append("</").append(mOperation).append('>');
        buf.append("</").append(ELEMENT).append('>');
        return buf.toString();
    }

    private static void appendAttributes(StringBuilder buf, Map<String, String> attributes) {
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            buf.append(' ').append(a.getKey()).append("=\"").append(StringUtils.escapeForXML(a.getValue())).append('"');
        }
    }

    static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return map;
    }

    public static class Provider implements IQProvider {
        private final String mNamespace;

        public Provider(String namespace) {
            mNamespace = namespace;
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            ConferenceIQ iq = null;
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (iq == null) {
                        iq = new ConferenceIQ(mNamespace, parser.getName());
                        iq.mAttributes.putAll(attributes(parser));
                    } else {
                        iq.mItems.add(attributes(parser));
                    }
                }
                eventType = parser.next();
            }
            return iq != null ? iq : new ConferenceIQ(mNamespace, "");
        }
    }
}
