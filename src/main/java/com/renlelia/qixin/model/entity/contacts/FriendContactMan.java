/*
 * Adds a jid and a cell phone to the shared contact fields. The constructor is private, so create
 * is the only way to build one, and MultipleContactDataSource lists these entries last.
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

/**
 * 最近联系人或好友。
 */
public class FriendContactMan extends BaseContactMan {
    private final String mJid;
    private final String mCellPhone;

    private FriendContactMan(long id, String name, String avatarUrl, Drawable defAvatar, String jid,
            String cellPhone) {
        super(id, name, avatarUrl, defAvatar);
        mJid = jid;
        mCellPhone = cellPhone;
    }

    public static FriendContactMan create(long id, String name, String avatarUrl, Drawable defAvatar, String jid,
            String cellPhone) {
        return new FriendContactMan(id, name, avatarUrl, defAvatar, jid, cellPhone);
    }

    public String getJid() {
        return mJid;
    }
}
