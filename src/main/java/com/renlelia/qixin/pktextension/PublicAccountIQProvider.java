/*
 * Turns a reply of the public-account service into one of four IQ types, picked by the first child
 * element, and fills it from the account or subscriber tags that follow. Parsing runs from the
 * jeExtension start tag to its end tag, and the result is never null.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicSubscriber;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * Reads the answers of jepublic.&lt;domain&gt; ({@code <jeExtension xmlns="http://ejiahe.com/eim/public">}):
 * the first child names the request (accountList, accounts, presences, subscribers).
 */
public class PublicAccountIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        IQ iq = null;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && PublicAccountListGet.ELEMENT.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Only the first start tag chooses the type, and its own attributes are not read.
                // For example, accounts picks PublicAccountGet, while any unrecognised name,
                // including accountList, falls back to PublicAccountListGet.
                if (iq == null) {
                    if (PublicAccountGet.CHILD.equals(name)) {
                        iq = new PublicAccountGet();
                    } else if (PublicAccountPresencesGet.CHILD.equals(name)) {
                        iq = new PublicAccountPresencesGet();
                    } else if (GetPublicSubscribers.CHILD.equals(name)) {
                        iq = new GetPublicSubscribers();
                    } else {
                        iq = new PublicAccountListGet();
                    }
                } else if ("account".equals(name)) {
                    // The attributes are read once and then used by whichever result type was
                    // chosen; under a subscribers reply they are discarded.
                    Map<String, String> attributes = PublicAccountListGet.readAttributes(parser);
                    if (iq instanceof PublicAccountListGet) {
                        ((PublicAccountListGet) iq).addAccount(attributes);
                    } else if (iq instanceof PublicAccountGet) {
                        ((PublicAccountGet) iq).getAccounts().add(PublicAccountListGet.toAccount(attributes));
                    } else if (iq instanceof PublicAccountPresencesGet && attributes.get("status") != null) {
                        ((PublicAccountPresencesGet) iq).getStatusMap().put(attributes.get("jid"),
                                Integer.valueOf(attributes.get("status")));
                    }
                } else if ("subscriber".equals(name) && iq instanceof GetPublicSubscribers) {
                    ((GetPublicSubscribers) iq).getPublicSubscribers().add(
                            new PublicSubscriber(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name")));
                }
            }
            eventType = parser.next();
        }
        // An empty jeExtension leaves iq unset, so an empty account list is returned.
        return iq != null ? iq : new PublicAccountListGet();
    }
}
