package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server's time: {@code <jeExtension xmlns="http://ejiahe.com/eim/utils"><UTC/></jeExtension>};
 * the answer's UTC holds the date. Answers are read by SrvUtilsExtProvider.
 */
public class SrvTimeQueryExtension extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    private String mDate;

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    @Override
    public String getChildElementXML() {
        return "<jeExtension xmlns=\"" + NAMESPACE + "\"><UTC/></jeExtension>";
    }
}
