/*
 * Builds a jeExtension GET that asks for the details of chosen public accounts by jid, and carries
 * the answer. The request XML comes from the type and jid list set beforehand, with
 * PublicAccountListGet supplying the element, the namespace and the account markup;
 * PublicAccountIQProvider fills the accounts list when the reply is read.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Some public accounts by jid, asked of jepublic.&lt;domain&gt;:
 * {@code <jeExtension xmlns="http://ejiahe.com/eim/public"><accounts type="full"><account jid=".."/>..</accounts></jeExtension>};
 * the answer holds the accounts as in {@link PublicAccountListGet}.
 */
public class PublicAccountGet extends IQ {

    public static final String CHILD = "accounts";

    private String mAccountsType = "full";
    private List<String> mAccountJids = new ArrayList<String>();
    private final List<PublicAccount> mAccounts = new ArrayList<PublicAccount>();

    public void setAccountsType(String type) {
        mAccountsType = type;
    }

    /**
     * The list is kept as given, not copied; null is allowed and yields an empty element such as
     * <accounts type="full"></accounts>.
     */
    public void setAccountJids(List<String> jids) {
        mAccountJids = jids;
    }

    public List<PublicAccount> getAccounts() {
        return mAccounts;
    }

    @Override
    public String getChildElementXML() {
        return "<" + PublicAccountListGet.ELEMENT + " xmlns=\"" + PublicAccountListGet.NAMESPACE + "\"><" + CHILD
                + " type=\"" + StringUtils.escapeForXML(mAccountsType) + "\">"
                + PublicAccountListGet.accountJidsXML(mAccountJids) + "</" + CHILD + "></"
                + PublicAccountListGet.ELEMENT + ">";
    }
}
