package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks whether the server holds the named log files:
 * {@code <jeExtension xmlns=".."><isLogExisted><file name=".."/>..</isLogExisted></jeExtension>};
 * the answer's files carry isExisted ("true"/"false"). Answers are read by SrvUtilsExtProvider.
 */
public class IsLogFileExistExtension extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /** File name to "true"/"false" (null before the answer). */
    private final Map<String, String> mResultMap = new LinkedHashMap<String, String>();

    public IsLogFileExistExtension(String... names) {
        for (String name : names) {
            mResultMap.put(name, null);
        }
    }

    public void addResultMap(String name, String isExisted) {
        mResultMap.put(name, isExisted);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<jeExtension xmlns=\"" + NAMESPACE + "\"><isLogExisted>");
        for (String name : mResultMap.keySet()) {
            sb.append("<file name=\"").append(StringUtils.escapeForXML(name)).append("\"/>");
        }
        return sb.append("</isLogExisted></jeExtension>").toString();
    }
}
