/*
 * Either asks for the name cards whose version changed, optionally subscribing to later changes,
 * or cancels the subscription for one jid. The constructor with versions builds the first kind and
 * unsubscribe builds the second. The no-argument constructor serves the Provider, which fills the
 * card list from the reply by handing each vCard to VcardTempIQ.parse.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Vcard;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks for the name cards that changed:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/vcard" subscribe="true|false"><vcard jid=".." version=".."/>..}
 * (GET); the answer holds {@code <item jid=".."><vCard xmlns="vcard-temp">..</vCard></item>} for each
 * card whose version differs. With unsubscribe set it is
 * {@code <jeExtension xmlns=".."><unsubscribe jid=".."/></jeExtension>} (SET). The server reports a
 * later change of a subscribed card as {@code <message><jeEvent xmlns=".."><vcardChanged jid=".."/>}.
 */
public class VcardsQuery extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/vcard";

    private Map<String, String> mVersions;
    private boolean mSubscribe;
    private String mUnsubscribe;
    private final List<Vcard> mVcards = new ArrayList<Vcard>();

    public VcardsQuery() {
    }

    public VcardsQuery(Map<String, String> versions, boolean subscribe) {
        mVersions = versions;
        mSubscribe = subscribe;
    }

    public static VcardsQuery unsubscribe(String jid) {
        VcardsQuery query = new VcardsQuery();
        query.mUnsubscribe = jid;
        return query;
    }

    public List<Vcard> getVcards() {
        return mVcards;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"");
        // An unsubscribe jid takes precedence, and the versions and subscribe flag are then not
        // written at all.
        if (mUnsubscribe != null) {
            return sb.append("><unsubscribe jid=\"").append(StringUtils.escapeForXML(mUnsubscribe))
                    .append("\"/></" + ELEMENT + ">").toString();
        }
        sb.append(" subscribe=\"").append(mSubscribe).append("\">");
        // Without versions the request carries only the subscribe flag. A map {a@x: "3", b@x:
        // null} with subscribe true writes <vcard jid="a@x" version="3"/><vcard jid="b@x"
        // version="0"/>, in the map's iteration order.
        if (mVersions != null) {
            for (Map.Entry<String, String> e : mVersions.entrySet()) {
                sb.append("<vcard jid=\"").append(StringUtils.escapeForXML(e.getKey())).append("\" version=\"")
                        .append(StringUtils.escapeForXML(e.getValue() == null ? "0" : e.getValue())).append("\"/>");
            }
        }
        return sb.append("</" + ELEMENT + ">").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            VcardsQuery query = new VcardsQuery();
            // The jid of the latest item tag, applied to the vCard that follows it; a vCard before
            // any item gets a null jid.
            String jid = null;
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        jid = parser.getAttributeValue("", "jid");
                    } else if (VcardTempIQ.ELEMENT.equals(parser.getName())) {
                        // VcardTempIQ.parse reads up to the vCard end tag, so this loop does not
                        // see its inner tags again.
                        query.mVcards.add(VcardTempIQ.parse(parser, jid));
                    }
                }
                eventType = parser.next();
            }
            return query;
        }
    }
}
