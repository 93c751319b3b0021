package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The status of public accounts, asked of jepublic.&lt;domain&gt;:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/public"><presences><account jid=".."/>..</presences></jeExtension>}
 * (no account: all the user's); the answer holds {@code <account jid=".." status="N"/>}.
 */
public class PublicAccountPresencesGet extends IQ {

    public static final String CHILD = "presences";

    private List<String> mAccountJids = new ArrayList<String>();
    private final Map<String, Integer> mStatusMap = new HashMap<String, Integer>();

    public void setAccountJids(List<String> jids) {
        mAccountJids = jids;
    }

    public Map<String, Integer> getStatusMap() {
        return mStatusMap;
    }

    @Override
    public String getChildElementXML() {
        return "<" + PublicAccountListGet.ELEMENT + " xmlns=\"" + PublicAccountListGet.NAMESPACE + "\"><" + CHILD + ">"
                + PublicAccountListGet.accountJidsXML(mAccountJids) + "</" + CHILD + "></"
                + PublicAccountListGet.ELEMENT + ">";
    }
}
