/*
 * Flattens three contact sections into one positional list. getCount sums the sections, and
 * getItem maps a position by first subtracting the tenement count, then the optional public
 * account slot, before indexing into the friends. The setters replace a section's list by
 * reference, and a null argument becomes an empty list, so counting never meets null.
 */
package com.renlelia.qixin.model.datasource.impl;

import android.content.Context;

import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.service.aidl.ICoreService;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the contacts tab, filled by its three loaders: the tenements, then the customer
 * service account (if there is one), then the recent contacts. A null list empties its section.
 */
public class MultipleContactDataSource {
    private final Context mContext;
    private final ICoreService mCoreService;
    private List<TenementContactMan> mTenements = new ArrayList<TenementContactMan>();
    private PublicAccountContactMan mPublicAccount;
    private List<FriendContactMan> mFriends = new ArrayList<FriendContactMan>();

    public MultipleContactDataSource(Context context, ICoreService coreService) {
        mContext = context;
        mCoreService = coreService;
    }

    public Context getContext() {
        return mContext;
    }

    public ICoreService getCoreService() {
        return mCoreService;
    }

    public void setTenementContacts(List<TenementContactMan> tenements) {
        mTenements = tenements == null ? new ArrayList<TenementContactMan>() : tenements;
    }

    public void setPublicAccountContact(PublicAccountContactMan publicAccount) {
        mPublicAccount = publicAccount;
    }

    public void setFriendContacts(List<FriendContactMan> friends) {
        mFriends = friends == null ? new ArrayList<FriendContactMan>() : friends;
    }

    public int getCount() {
        // The public account adds one row only when it is set.
        return mTenements.size() + (mPublicAccount == null ? 0 : 1) + mFriends.size();
    }

    public BaseContactMan getItem(int position) {
        if (position < mTenements.size()) {
            return mTenements.get(position);
        }
        // With 2 tenements, a public account and 3 friends there are 6 rows. Position 2 becomes 0
        // here and returns the public account; position 3 becomes 1, then 0, and returns the first
        // friend.
        position -= mTenements.size();
        if (mPublicAccount != null) {
            if (position == 0) {
                return mPublicAccount;
            }
            position--;
        }
        // A position at or past getCount throws from the friends list.
        return mFriends.get(position);
    }
}
