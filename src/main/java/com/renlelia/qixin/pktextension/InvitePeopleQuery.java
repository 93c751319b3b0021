package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks whether phone numbers belong to registered users:
 * {@code <jeExtension xmlns=".."><isAuthKeyRegistered><authPhone phone=".."/>..</isAuthKeyRegistered></jeExtension>};
 * the answer's authPhone elements carry the phone, then "true"/"false". Answers are read by
 * SrvUtilsExtProvider.
 */
public class InvitePeopleQuery extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /** Phone to registered (null before the answer). */
    private final Map<String, Boolean> mRet = new LinkedHashMap<String, Boolean>();

    public InvitePeopleQuery(String... authPhones) {
        for (String phone : authPhones) {
            mRet.put(phone, null);
        }
    }

    public void putRet(String authPhone, Boolean registered) {
        mRet.put(authPhone, registered);
    }

    public Map<String, Boolean> getRet() {
        return mRet;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<jeExtension xmlns=\"" + NAMESPACE + "\"><isAuthKeyRegistered>");
        for (String phone : mRet.keySet()) {
            sb.append("<authPhone phone=\"").append(StringUtils.escapeForXML(phone)).append("\"/>");
        }
        return sb.append("</isAuthKeyRegistered></jeExtension>").toString();
    }
}
