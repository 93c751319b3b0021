package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushed by the public-account service when accounts were added or changed:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><accountChanged type="N"><account ../>..</accountChanged></jeEvent>}
 * (account attributes as in {@link PublicAccountListGet}; the type is handed to the listeners).
 */
public class PublicAccountEvent extends PublicEvent {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String CHILD = "accountChanged";

    private int mType;
    private final List<PublicAccount> mAccounts = new ArrayList<PublicAccount>();

    public List<PublicAccount> getAccounts() {
        return mAccounts;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    protected String childXML() {
        return "<" + CHILD + " type=\"" + mType + "\"/>";
    }
}
