/*
 * Reads a version-update push into a VersionUpdate, taking the text of each known child element
 * and skipping the rest.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's new-version push into {@link VersionUpdate}:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/version"><version/><downloadUrl/><updateType/><updateObject/><updateItems><item/>..</updateItems></jeEvent>}.
 */
public class VersionUpdateProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        VersionUpdate update = new VersionUpdate();
        // The element name is taken from the start tag the parser is on, so the loop ends at that
        // same element's end tag, whatever it is called.
        String element = parser.getName();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && element.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("version".equals(name)) {
                    update.setVersion(parser.nextText());
                } else if ("downloadUrl".equals(name)) {
                    update.setDownloadUrl(parser.nextText());
                } else if ("updateType".equals(name)) {
                    update.setUpdateType(parser.nextText());
                } else if ("updateObject".equals(name)) {
                    update.setUpdateObject(parser.nextText());
                } else if ("item".equals(name)) {
                    update.addUpdateItem(parser.nextText());
                }
            }
            eventType = parser.next();
        }
        return update;
    }
}
