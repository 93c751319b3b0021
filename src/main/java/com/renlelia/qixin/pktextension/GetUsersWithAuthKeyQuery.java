/*
 * Sends a list of phone numbers and collects the users the answer names. The phones are fixed at
 * construction and written out as one user element each. Results arrive one at a time through
 * putRet, which appends a User to the list that getUsers returns. Results are kept in call order,
 * and nothing ties a User back to its phone key except the phone field.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the users behind phone numbers:
 * {@code <jeExtension xmlns=".."><getUsersWithAuthKey><user key="PHONE"/>..</getUsersWithAuthKey></jeExtension>};
 * the answer's users hold userId, tenementId, name and userStatus. Answers are read by
 * SrvUtilsExtProvider.
 */
public class GetUsersWithAuthKeyQuery extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

    /** One user found. */
    public static class User {
        public final String name;
        public final String userId;
        public final String phone;
        public final boolean statusNormal;
        public final boolean hasTenement;

        /**
         * The constructor is package-private, so code outside this package gets Users only through
         * putRet.
         */
        User(String name, String userId, String phone, boolean statusNormal, boolean hasTenement) {
            this.name = name;
            this.userId = userId;
            this.phone = phone;
            this.statusNormal = statusNormal;
            this.hasTenement = hasTenement;
        }
    }

    /**
     * The varargs array itself is stored, not copied. If a caller passes an array and changes it
     * before sending, the changed numbers go out.
     */
    private final String[] mPhones;
    private final List<User> mUsers = new ArrayList<User>();

    public GetUsersWithAuthKeyQuery(String... phones) {
        mPhones = phones;
    }

    /**
     * Each call appends, so duplicate answers give duplicate Users.
     */
    public void putRet(String name, String userId, String phone, boolean statusNormal, boolean hasTenement) {
        mUsers.add(new User(name, userId, phone, statusNormal, hasTenement));
    }

    public List<User> getUsers() {
        return mUsers;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<jeExtension xmlns=\"" + NAMESPACE + "\"><getUsersWithAuthKey>");
        // Phones are written in argument order. With no phones, an empty getUsersWithAuthKey
        // element is sent.
        for (String phone : mPhones) {
            sb.append("<user key=\"").append(StringUtils.escapeForXML(phone)).append("\"/>");
        }
        return sb.append("</getUsersWithAuthKey></jeExtension>").toString();
    }
}
