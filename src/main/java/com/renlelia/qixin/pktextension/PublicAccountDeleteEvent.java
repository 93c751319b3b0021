package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Pushed by the public-account service when an account was deleted:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><accountDeleted jid=".."/></jeEvent>}.
 */
public class PublicAccountDeleteEvent extends PublicEvent {

    public static final String CHILD = "accountDeleted";

    private String mJid;

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    @Override
    protected String childXML() {
        return "<" + CHILD + " jid=\"" + StringUtils.escapeForXML(mJid) + "\"/>";
    }
}
