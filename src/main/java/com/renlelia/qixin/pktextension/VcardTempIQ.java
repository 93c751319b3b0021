package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Vcard;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A name card in vcard-temp: NICKNAME, X-ENGNAME, X-SEX, DESC (signature), PHOTO/EXTVAL (avatar
 * URL), EMAIL WORK USERID, TEL WORK CELL (mobile) and TEL WORK PAGER (SIP account), VERSION. Sent
 * as SET for the own card; the server answers with an empty RESULT.
 */
public class VcardTempIQ extends IQ {

    public static final String ELEMENT = "vCard";
    public static final String NAMESPACE = "vcard-temp";

    private final Vcard mVcard;

    public VcardTempIQ(Vcard vcard) {
        mVcard = vcard;
    }

    @Override
    public String getChildElementXML() {
        return toXML(mVcard);
    }

    private static void append(StringBuilder sb, String element, String value) {
        if (value != null) {
            sb.append('<').append(element).append('>').append(StringUtils.escapeForXML(value)).append("</")
                    .append(element).append('>');
        }
    }

    /** The card's fields that are set (null ones are left out, so the server keeps them). */
    public static String toXML(Vcard vcard) {
        StringBuilder sb = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        append(sb, "NICKNAME", vcard.getNickName());
        append(sb, "X-ENGNAME", vcard.getEngName());
        append(sb, "X-SEX", vcard.getSex());
        append(sb, "DESC", vcard.getSignatrue());
        if (vcard.getAvatarUrl() != null) {
            sb.append("<PHOTO>");
            append(sb, "EXTVAL", vcard.getAvatarUrl());
            sb.append("</PHOTO>");
        }
        return sb.append("</" + ELEMENT + ">").toString();
    }

    /** Reads the vCard element the parser is on (up to its end tag) into a card of jid. */
    public static Vcard parse(XmlPullParser parser, String jid) throws Exception {
        Vcard vcard = new Vcard(jid);
        boolean work = false;
        boolean cell = false;
        boolean pager = false;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("TEL".equals(name)) {
                    work = false;
                    cell = false;
                    pager = false;
                } else if ("WORK".equals(name)) {
                    work = true;
                } else if ("CELL".equals(name)) {
                    cell = true;
                } else if ("PAGER".equals(name)) {
                    pager = true;
                } else if ("NUMBER".equals(name)) {
                    String number = parser.nextText();
                    if (work && cell) {
                        vcard.setWorkCell(number);
                    } else if (work && pager) {
                        vcard.setSipAccount(number);
                    }
                } else if ("USERID".equals(name)) {
                    vcard.setCompanyEmail(parser.nextText());
                } else if ("NICKNAME".equals(name)) {
                    vcard.setNickName(parser.nextText());
                } else if ("X-ENGNAME".equals(name)) {
                    vcard.setEngName(parser.nextText());
                } else if ("X-SEX".equals(name)) {
                    vcard.setSex(parser.nextText());
                } else if ("DESC".equals(name)) {
                    vcard.setSignatrue(parser.nextText());
                } else if ("EXTVAL".equals(name)) {
                    vcard.setAvatarUrl(parser.nextText());
                } else if ("VERSION".equals(name)) {
                    vcard.setVersion(parser.nextText());
                }
            }
            eventType = parser.next();
        }
        return vcard;
    }
}
