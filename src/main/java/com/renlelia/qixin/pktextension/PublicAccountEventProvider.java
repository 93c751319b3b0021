/*
 * Parses every public-account jeEvent and picks the event class from the name of the first child
 * element. Later start tags only add data to the chosen event. An account element adds a
 * PublicAccount, but only to an accountChanged event. A content element supplies the text of a
 * push or consult event. The method always returns an event, never null.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads {@code <jeEvent xmlns="http://ejiahe.com/eim/public">}: its first child decides the event
 * (accountChanged, competence, accountDeleted, pushMessage, consultResp).
 */
public class PublicAccountEventProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Stays null until the first start tag inside jeEvent is seen. After that the event type
        // is fixed.
        PacketExtension event = null;
        int eventType = parser.next();
        // The loop ends at the closing jeEvent tag. A nested element with that name would end it
        // early.
        while (!(eventType == XmlPullParser.END_TAG && PublicAccountEvent.ELEMENT.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (event == null) {
                    if (PublicAccountEvent.CHILD.equals(name)) {
                        PublicAccountEvent accountEvent = new PublicAccountEvent();
                        String type = parser.getAttributeValue("", "type");
                        // A missing type gives 0. A type that is not a number, for example "a",
                        // throws NumberFormatException out of parseExtension.
                        accountEvent.setType(type == null ? 0 : Integer.parseInt(type));
                        event = accountEvent;
                    } else if (PublicAccountDeleteEvent.CHILD.equals(name)) {
                        PublicAccountDeleteEvent deleteEvent = new PublicAccountDeleteEvent();
                        deleteEvent.setJid(parser.getAttributeValue("", "jid"));
                        event = deleteEvent;
                    } else if (PushMessageEvent.CHILD.equals(name)) {
                        event = new PushMessageEvent();
                    } else if (ConsultRespEvent.CHILD.equals(name)) {
                        ConsultRespEvent consultEvent = new ConsultRespEvent();
                        // Only the exact string "true" sets consult. A missing value, "TRUE" or
                        // "1" all give false.
                        consultEvent.setConsult("true".equals(parser.getAttributeValue("", "consult")));
                        event = consultEvent;
                    } else {
                        // Every child name not matched above, competence included, becomes a
                        // competence event.
                        event = new PubliAccountCompetenceEvent();
                    }
                } else if ("account".equals(name) && event instanceof PublicAccountEvent) {
                    ((PublicAccountEvent) event).getAccounts().add(
                            PublicAccountListGet.toAccount(PublicAccountListGet.readAttributes(parser)));
                } else if ("content".equals(name)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next() moves past it. Content inside any other event type is read
                    // and then discarded.
                    String content = parser.nextText();
                    if (event instanceof PushMessageEvent) {
                        ((PushMessageEvent) event).setContent(content);
                    } else if (event instanceof ConsultRespEvent) {
                        ((ConsultRespEvent) event).setValue("content", content);
                    }
                }
            }
            eventType = parser.next();
        }
        // An empty jeEvent yields a competence event rather than null.
        return event != null ? event : new PubliAccountCompetenceEvent();
    }
}
