/*
 * Sends the client's current organisation-file version and reads back the server's version and
 * download url. The same class serves as request and as answer. The three-argument constructor
 * fills the request fields. The no-argument constructor is used by Provider, which then overwrites
 * mVersion and sets mUrl from the orgUrl element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks where to download the organisation file newer than version:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/org"><orgUrl tid=".." type="2" version=".."/></jeExtension>}
 * (GET); the answer repeats orgUrl with the server's version and url ("" if the client's is current).
 */
public class OrgUrlQuery extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/org";

    private String mTid;
    private int mFileType;
    private String mVersion;
    private String mUrl;

    /**
     * Used for parsed answers: every field starts null or 0 until Provider fills it.
     */
    public OrgUrlQuery() {
    }

    public OrgUrlQuery(String tid, int fileType, String version) {
        mTid = tid;
        mFileType = fileType;
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getChildElementXML() {
        // A null tid or version is sent as "". The file type is written as a plain number.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"><orgUrl tid=\""
                + StringUtils.escapeForXML(mTid == null ? "" : mTid) + "\" type=\"" + mFileType + "\" version=\""
                + StringUtils.escapeForXML(mVersion == null ? "" : mVersion) + "\"/></" + ELEMENT + ">";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            OrgUrlQuery query = new OrgUrlQuery();
            int eventType = parser.next();
            // Parsing ends at the closing tag named jeExtension. If no orgUrl element appears,
            // both version and url stay null.
            while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG && "orgUrl".equals(parser.getName())) {
                    // If there are several orgUrl elements, the last one wins. A missing attribute
                    // becomes null, not "".
                    query.mVersion = parser.getAttributeValue("", "version");
                    query.mUrl = parser.getAttributeValue("", "url");
                }
                eventType = parser.next();
            }
            return query;
        }
    }
}
