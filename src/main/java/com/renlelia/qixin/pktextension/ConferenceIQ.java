package com.renlelia.qixin.pktextension;

import java.util.List;
import java.util.Map;

/**
 * Request to, and answer of, the conference server and the SIP (NTX) service:
 * {@code <jeExtension xmlns=NS><OP attr=".."><member .. />*</OP></jeExtension>}. NAMESPACE_NTX
 * answers ntxInfo (sip, host, port, code) and availMinute; NAMESPACE_CONFERENCE answers the
 * conference operations. An answer repeats OP with result="ok" or result="fail" and message.
 */
public class ConferenceIQ extends JeExtensionIQ {

    public static final String NAMESPACE_CONFERENCE = "http://ejiahe.com/eim/conference";
    public static final String NAMESPACE_NTX = "http://ejiahe.com/eim/ntx";

    public ConferenceIQ(String namespace, String operation) {
        super(namespace, operation);
    }

    @Override
    public ConferenceIQ put(String name, Object value) {
        super.put(name, value);
        return this;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The child elements (members, conferences), each as its attributes. */
    public List<Map<String, String>> getItems() {
        return mItems;
    }

    public ConferenceIQ addItem(Map<String, String> item) {
        addItem("member", item);
        return this;
    }

    public static class Provider extends JeExtensionIQ.Provider {
        public Provider(String namespace) {
            super(namespace);
        }

        @Override
        protected JeExtensionIQ newIQ(String namespace, String operation) {
            return new ConferenceIQ(namespace, operation);
        }
    }
}
