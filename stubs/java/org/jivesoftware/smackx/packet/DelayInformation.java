/*
 * Stand-in for org.jivesoftware.smackx.packet.DelayInformation of smackx 3.2.1 (not served; the
 * app's smack reads it for Message.getStamp()): the time a server delayed a stanza, from
 * <x xmlns="jabber:x:delay" stamp="20260910T23:08:25"/> (XEP-0091, UTC) or
 * <delay xmlns="urn:xmpp:delay" stamp="2026-09-10T23:08:25.123Z"/> (XEP-0203). Provider is what
 * smackx's DelayInformationProvider / DelayInfoProvider do for both elements.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DelayInformation implements PacketExtension {

    private final String mElement;
    private final String mNamespace;
    private final Date mStamp;
    private final String mFrom;

    public DelayInformation(String element, String namespace, Date stamp, String from) {
        mElement = element;
        mNamespace = namespace;
        mStamp = stamp;
        mFrom = from;
    }

    public Date getStamp() {
        return mStamp;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getElementName() {
        return mElement;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String toXML() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<" + mElement + " xmlns=\"" + mNamespace + "\" stamp=\"" + utc.format(mStamp) + "\""
                + (mFrom == null ? "" : " from=\"" + mFrom + "\"") + "/>";
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String element = parser.getName();
            String namespace = parser.getNamespace();
            String stamp = parser.getAttributeValue("", "stamp");
            String from = parser.getAttributeValue("", "from");
            while (!(parser.next() == XmlPullParser.END_TAG && element.equals(parser.getName()))) {
                // the element's text (a reason) is not used
            }
            SimpleDateFormat format;
            if (stamp.indexOf('-') == 4) {
                // XEP-0203: fraction of seconds optional, zone "Z" or "+hh:mm"
                stamp = stamp.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+00:00").replaceFirst(":(\\d\\d)$", "$1");
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return new DelayInformation(element, namespace, format.parse(stamp), from);
        }
    }
}
