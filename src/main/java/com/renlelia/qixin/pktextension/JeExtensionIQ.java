/*
 * Gives one IQ type for many operations. An operation name plus an attribute map form the
 * operation element, and a list of named items forms its children. Callers set attributes with put
 * and add children with addItem, then Smack serializes the result through getChildElementXML. On
 * receipt, Provider rebuilds the same structure: the first child element of jeExtension becomes
 * the operation, and every later start tag becomes an item. A subclass can swap in its own IQ
 * class by overriding newIQ, as ConferenceIQ does.
 */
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
 * Request to, and answer of, the group-chat component (NAMESPACE_CHATROOM, sent to
 * jeconference.&lt;domain&gt;) and the message archive (NAMESPACE_ARCHIVE, sent to the server):
 * {@code <jeExtension xmlns=NS><OP attr=".."><ITEM attr=".."/>*</OP></jeExtension>}. An answer
 * repeats OP with result="ok" or result="fail" and message; its items are rooms, members or files.
 */
public class JeExtensionIQ extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE_CHATROOM = "http://ejiahe.com/eim/chatroom";
    public static final String NAMESPACE_ARCHIVE = "http://ejiahe.com/eim/archive";

    private final String mNamespace;
    private final String mOperation;
    /**
     * Insertion order is kept, so attributes go out in the order put was called, and parsed
     * attributes stay in document order.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
    private final List<String> mItemNames = new ArrayList<String>();
    /**
     * Parallel to mItemNames: index i of the two lists describes one child element. addItem is the
     * only place in this class that adds to them, and it adds to both together. The field is
     * package-private, so ConferenceIQ.getItems returns every item whatever its name.
     */
    final List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();

    public JeExtensionIQ(String namespace, String operation) {
        mNamespace = namespace;
        mOperation = operation;
    }

    public JeExtensionIQ put(String name, Object value) {
        // Any value is stored through String.valueOf, for example 5 becomes "5" and true becomes
        // "true". Null is stored as "", so serialization never writes the text null.
        mAttributes.put(name, value == null ? "" : String.valueOf(value));
        return this;
    }

    public String get(String name) {
        String value = mAttributes.get(name);
        // A missing attribute reads as "", not null, so callers can compare or parse without a
        // null check.
        return value == null ? "" : value;
    }

    /** True when the server answered result="ok". */
    public boolean isOk() {
        // A missing result, or result="fail", both give false.
        return "ok".equals(get("result"));
    }

    /** The child elements named itemName, each as its attributes. */
    public List<Map<String, String>> getItems(String itemName) {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        // Filters by the parallel name list. For example, items added as room, member, room give
        // two maps for getItems("room").
        for (int i = 0; i < mItems.size(); i++) {
            if (itemName.equals(mItemNames.get(i))) {
                items.add(mItems.get(i));
            }
        }
        return items;
    }

    public JeExtensionIQ addItem(String itemName, Map<String, String> item) {
        mItemNames.add(itemName);
        mItems.add(item);
        return this;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // The namespace and operation are written as given, without escaping. Only attribute
        // values pass through escapeForXML.
        buf.append('<').append(ELEMENT).append(" xmlns=\"").append(mNamespace).append("\">");
        buf.append('<').append(mOperation);
        appendAttributes(buf, mAttributes);
        buf.append('>');
        for (int i = 0; i < mItems.size(); i++) {
            buf.append('<').append(mItemNames.get(i));
            appendAttributes(buf, mItems.get(i));
            buf.append("/>");
        }
        buf.append("</").append(mOperation).append('>');
        buf.append("</").append(ELEMENT).append('>');
        return buf.toString();
    }

    private static void appendAttributes(StringBuilder buf, Map<String, String> attributes) {
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            // Keys are written raw and values are XML-escaped.
            buf.append(' ').append(a.getKey()).append("=\"").append(StringUtils.escapeForXML(a.getValue())).append('"');
        }
    }

    /**
     * Copies every attribute of the current start tag by index. It must be called while the parser
     * sits on that tag.
     */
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
            JeExtensionIQ iq = null;
            // The depth of the jeExtension start tag is recorded. The loop ends at the closing tag
            // back at that depth, so nested children cannot end it early.
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (iq == null) {
                        // The first start tag inside jeExtension is the operation. For example, in
                        // <getRooms result="ok"><room id="1"/></getRooms>, getRooms becomes the
                        // operation and result="ok" becomes its attribute.
                        iq = newIQ(mNamespace, parser.getName());
                        iq.mAttributes.putAll(attributes(parser));
                    } else {
                        // Every later start tag becomes an item, at whatever depth it occurs. Only
                        // its attributes are kept; text content is dropped.
                        iq.addItem(parser.getName(), attributes(parser));
                    }
                }
                eventType = parser.next();
            }
            // An empty jeExtension still yields an IQ, with operation "". Its get calls return ""
            // and isOk is false.
            return iq != null ? iq : newIQ(mNamespace, "");
        }

        /**
         * Subclasses override this to return their own type. ConferenceIQ.Provider does so, which
         * lets callers cast the parsed IQ.
         */
        protected JeExtensionIQ newIQ(String namespace, String operation) {
            return new JeExtensionIQ(namespace, operation);
        }
    }
}
