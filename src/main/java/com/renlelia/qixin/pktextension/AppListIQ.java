/*
 * Builds the request for the app list and turns the server's answer into AppAgent objects. The
 * request is sent as an empty element. Provider walks the answer and creates one AppAgent per app
 * element, copying its attributes. It adds each one to the IQ's list in document order, so getApps
 * returns the apps in the order the server listed them.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.AppAgent;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the apps of the user's tenements and public accounts:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/app"/>}; the answer holds one
 * {@code <app id tid name desc icon url modification clientType sort color/>} per app (url
 * "broadcast": the public accounts of tenement id).
 */
public class AppListIQ extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/app";

    private final List<AppAgent> mApps = new ArrayList<AppAgent>();

    public List<AppAgent> getApps() {
        return mApps;
    }

    @Override
    public String getChildElementXML() {
        // The request carries no attributes or children, only the element and its namespace.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AppListIQ iq = new AppListIQ();
            // Smack hands the provider a parser positioned on the child element's start tag, so
            // the first next() moves inside jeExtension.
            int eventType = parser.next();
            // The loop ends only at a closing tag named jeExtension. Elements other than app, and
            // all text, are stepped over without being read.
            while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG && "app".equals(parser.getName())) {
                    AppAgent app = new AppAgent(parser.getAttributeValue("", "id"));
                    app.setTid(parser.getAttributeValue("", "tid"));
                    app.setName(parser.getAttributeValue("", "name"));
                    app.setDesc(parser.getAttributeValue("", "desc"));
                    app.setIcon(parser.getAttributeValue("", "icon"));
                    app.setUrl(parser.getAttributeValue("", "url"));
                    app.setModifyDate(parser.getAttributeValue("", "modification"));
                    app.setColor(parser.getAttributeValue("", "color"));
                    // clientType and sort are the only numeric attributes. The others are stored
                    // as the strings the parser returns, which are null when an attribute is
                    // absent.
                    app.setClientType(toInt(parser.getAttributeValue("", "clientType")));
                    app.setSort(toInt(parser.getAttributeValue("", "sort")));
                    iq.mApps.add(app);
                }
                eventType = parser.next();
            }
            return iq;
        }

        private static int toInt(String value) {
            // TextUtils.isEmpty is true for null and for "", so an absent attribute gives 0. For
            // example "3" gives 3, while "x" throws NumberFormatException, which leaves parseIQ
            // and drops the whole answer.
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        }
    }
}
