/*
 * Builds the invitation request from contacts added in order. Each contact becomes one
 * self-closing user element, with the name and phone as attributes. The same list is returned by
 * getContactPersons, where the invited people are kept.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites people by name and phone (SET):
 * {@code <jeExtension xmlns=".."><inviteUsers><user name=".." authPhone=".."/>..</inviteUsers></jeExtension>};
 * the answer lists the people invited. Answers are read by SrvUtilsExtProvider.
 */
public class InviteUsersRequest extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /**
     * Insertion order is the order the user elements are written in.
     */
    private final List<ContactPerson> mContactPersons = new ArrayList<ContactPerson>();

    public void addContactPerson(ContactPerson person) {
        mContactPersons.add(person);
    }

    public List<ContactPerson> getContactPersons() {
        return mContactPersons;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<jeExtension xmlns=\"" + NAMESPACE + "\"><inviteUsers>");
        for (ContactPerson person : mContactPersons) {
            // Name and phone are escaped as attribute values, so a quote in a name becomes an
            // entity and does not end the attribute.
            sb.append("<user name=\"").append(StringUtils.escapeForXML(person.getName())).append("\" authPhone=\"")
                    .append(StringUtils.escapeForXML(person.getAuthPhone())).append("\"/>");
        }
        return sb.append("</inviteUsers></jeExtension>").toString();
    }
}
