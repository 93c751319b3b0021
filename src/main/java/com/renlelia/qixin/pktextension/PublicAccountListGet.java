/*
 * Requests the list of public accounts the user may see and holds the answer, both as
 * PublicAccount objects and as raw attribute maps keyed by jid. It also hosts the pieces that the
 * sibling requests and PublicAccountIQProvider share: the element and namespace constants, reading
 * a tag's attributes, mapping attributes to an account, and writing account jid elements.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.PublicAccount;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The public accounts the user may see, asked of jepublic.&lt;domain&gt;:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/public"><accountList type="full"/></jeExtension>};
 * the answer lists {@code <account jid name type status interactive presenceEnabled iconUrl
 * iconSmallUrl description tenementId admins creationDate modificationDate/>} in accountList.
 */
public class PublicAccountListGet extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String CHILD = "accountList";

    private String mAccountsType = "full";
    private final List<PublicAccount> mAccounts = new ArrayList<PublicAccount>();
    /**
     * Insertion-ordered, so iteration follows the order in which the server listed the accounts.
     */
    private final Map<String, Map<String, String>> mAccountsMap = new LinkedHashMap<String, Map<String, String>>();

    public void setAccountsType(String type) {
        mAccountsType = type;
    }

    public List<PublicAccount> getAccounts() {
        return mAccounts;
    }

    /** The attributes of each account the server sent, by jid. */
    public Map<String, Map<String, String>> getAccountsMap() {
        return mAccountsMap;
    }

    /**
     * Called by the provider for each account tag. A repeated jid adds a second entry to the list,
     * while the map keeps only the later attributes, at the position of the first.
     */
    void addAccount(Map<String, String> attributes) {
        PublicAccount account = toAccount(attributes);
        mAccounts.add(account);
        mAccountsMap.put(account.getJid(), attributes);
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"><" + CHILD + " type=\""
                + StringUtils.escapeForXML(mAccountsType) + "\"/></" + ELEMENT + ">";
    }

    /** The attributes of the parser's current start tag. */
    static Map<String, String> readAttributes(XmlPullParser parser) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attributes;
    }

    static PublicAccount toAccount(Map<String, String> a) {
        PublicAccount account = new PublicAccount(a.get("jid"), a.get("name"));
        account.setType(a.get("type"));
        // An absent or empty status becomes 0; any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        account.setStatus(TextUtils.isEmpty(a.get("status")) ? 0 : Integer.parseInt(a.get("status")));
        // Only the exact text "true" counts, so "True" or a missing attribute gives false.
        account.setInteractive("true".equals(a.get("interactive")));
        account.setPresenceEnabled("true".equals(a.get("presenceEnabled")));
        account.setIconUrl(a.get("iconUrl"));
        account.setIconSmallUrl(a.get("iconSmallUrl"));
        account.setDescription(a.get("description"));
        account.setTenementId(a.get("tenementId"));
        account.setAdmins(a.get("admins"));
        account.setCreationDate(a.get("creationDate"));
        account.setModificationDate(a.get("modificationDate"));
        return account;
    }

    /** {@code <account jid=".."/>} for each jid. */
    static String accountJidsXML(List<String> jids) {
        StringBuilder buf = new StringBuilder();
        // A null list writes nothing, so the caller's element comes out empty.
        if (jids != null) {
            for (String jid : jids) {
                // Each jid is escaped, so a jid holding & or a quote cannot break the attribute.
                buf.append("<account jid=\"").append(StringUtils.escapeForXML(jid)).append("\"/>");
            }
        }
        return buf.toString();
    }
}
