/*
 * Adds the account's jid to the shared contact fields. Instances come only from create, and
 * MultipleContactDataSource places at most one between the tenements and the friends.
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

/**
 * 联系人页上的公众号（客服号）。
 */
public class PublicAccountContactMan extends BaseContactMan {
    private final String mJid;

    private PublicAccountContactMan(long id, String name, String iconUrl, Drawable defAvatar, String jid) {
        // The icon url is stored as the shared avatar url, so getAvatarUrl returns it.
        super(id, name, iconUrl, defAvatar);
        mJid = jid;
    }

    public static PublicAccountContactMan create(long id, String name, String iconUrl, Drawable defAvatar,
            String jid) {
        return new PublicAccountContactMan(id, name, iconUrl, defAvatar, jid);
    }

    public String getJid() {
        return mJid;
    }
}
