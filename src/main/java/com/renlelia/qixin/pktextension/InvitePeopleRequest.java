/*
 * Builds the request that creates accounts, and keeps what the answer returns. Contacts are added
 * one by one and serialized in that order. Each contact becomes a user element whose name and
 * phone are text children. The password field is filled only through setPassword.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates accounts for people by name and phone:
 * {@code <jeExtension xmlns=".."><createUsers><user><name/><authPhone/></user>..</createUsers></jeExtension>};
 * the answer holds the initial password and the users created. Answers are read by
 * SrvUtilsExtProvider.
 */
public class InvitePeopleRequest extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /**
     * Null until setPassword is called.
     */
    private String mPassword;
    private final List<ContactPerson> mContactPersons = new ArrayList<ContactPerson>();

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * No check for duplicates: the same person added twice is sent twice.
     */
    public void addContactPerson(ContactPerson person) {
        mContactPersons.add(person);
    }

    public List<ContactPerson> getContactPersons() {
        return mContactPersons;
    }

    @Override
    public String getChildElementXML() {
        // Unlike InviteUsersRequest, name and phone go in child text elements here, not in
        // attributes.
        StringBuilder sb = new StringBuilder("<jeExtension xmlns=\"" + NAMESPACE + "\"><createUsers>");
        for (ContactPerson person : mContactPersons) {
            // Both values are XML-escaped, so names with angle brackets or ampersands stay
            // well-formed.
            sb.append("<user><name>").append(StringUtils.escapeForXML(person.getName())).append("</name><authPhone>")
                    .append(StringUtils.escapeForXML(person.getAuthPhone())).append("</authPhone></user>");
        }
        return sb.append("</createUsers></jeExtension>").toString();
    }
}
