/*
 * Builds the subscriber request for one public account. It reuses PublicAccountListGet's element
 * name and namespace and adds a single subscribers child that carries the account jid. The
 * returned list starts empty and is the same list object on every call.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicSubscriber;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscribers of a public account, asked of jepublic.&lt;domain&gt;:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/public"><subscribers jid=".."/></jeExtension>};
 * the answer holds {@code <subscriber jid=".." name=".."/>}.
 */
public class GetPublicSubscribers extends IQ {

    public static final String CHILD = "subscribers";

    /**
     * Starts as "", so a request built without setJid sends jid="".
     */
    private String mJid = "";
    private final List<PublicSubscriber> mSubscribers = new ArrayList<PublicSubscriber>();

    public void setJid(String jid) {
        mJid = jid;
    }

    public List<PublicSubscriber> getPublicSubscribers() {
        return mSubscribers;
    }

    @Override
    public String getChildElementXML() {
        // The jid is XML-escaped, so quotes or ampersands in it cannot break the attribute.
        return "<" + PublicAccountListGet.ELEMENT + " xmlns=\"" + PublicAccountListGet.NAMESPACE + "\"><" + CHILD
                + " jid=\"" + StringUtils.escapeForXML(mJid) + "\"/></" + PublicAccountListGet.ELEMENT + ">";
    }
}
