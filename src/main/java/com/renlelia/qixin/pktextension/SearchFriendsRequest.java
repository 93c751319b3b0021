/*
 * Builds a user search request carrying one key, and holds the total count and the users found
 * once an answer has been read into it. The no-argument constructor serves answers, which set the
 * total and add contacts one by one.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches users by name or phone:
 * {@code <jeExtension xmlns=".."><queryUserBaseInfo key=".."/></jeExtension>}; the answer holds
 * totalNumber and the users (jid, name, desc). Answers are read by SrvUtilsExtProvider.
 */
public class SearchFriendsRequest extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /** One user found. */
    public static class SearchContact {
        public final String name;
        public final String jid;
        public final String desc;

        /**
         * Package-private, so only code in this package creates contacts, through
         * addSearchContact.
         */
        SearchContact(String name, String jid, String desc) {
            this.name = name;
            this.jid = jid;
            this.desc = desc;
        }
    }

    private String mKey;
    private int mTotalNumber;
    private final List<SearchContact> mContacts = new ArrayList<SearchContact>();

    public SearchFriendsRequest() {
    }

    public SearchFriendsRequest(String key) {
        mKey = key;
    }

    public void setTotalNumber(int totalNumber) {
        mTotalNumber = totalNumber;
    }

    public void addSearchContact(String name, String jid, String desc) {
        mContacts.add(new SearchContact(name, jid, desc));
    }

    @Override
    public String getChildElementXML() {
        // A null key is sent as an empty key attribute rather than failing; the key is escaped, so
        // a name such as A&B stays well-formed.
        return "<jeExtension xmlns=\"" + NAMESPACE + "\"><queryUserBaseInfo key=\""
                + StringUtils.escapeForXML(mKey == null ? "" : mKey) + "\"/></jeExtension>";
    }
}
