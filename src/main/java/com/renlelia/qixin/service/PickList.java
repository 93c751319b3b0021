package com.renlelia.qixin.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts picked in the member pickers (chat group, conference), shared by the screens
 * through IContactManager.getPickList(). One entry per jid.
 */
public class PickList {

    private final List<PickContact> mPicked = new ArrayList<PickContact>();

    public synchronized void clearPickList() {
        mPicked.clear();
    }

    /** Adds the contact, replacing an earlier pick of the same jid. */
    public synchronized void addPickedContact(PickContact contact) {
        for (int i = 0; i < mPicked.size(); i++) {
            if (mPicked.get(i).getJid().equals(contact.getJid())) {
                mPicked.set(i, contact);
                return;
            }
        }
        mPicked.add(contact);
    }

    public synchronized List<PickContact> getPickedContacts() {
        return new ArrayList<PickContact>(mPicked);
    }
}
