/*
 * Immutable base of the three contact kinds that MultipleContactDataSource returns from getItem.
 * Subclasses pass the four shared values to the protected constructor and add their own
 * identifiers.
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

/**
 * 联系人页上的一项：列表里的ID（各装载器取行号的相反数）、名字、头像地址和默认头像。
 */
public abstract class BaseContactMan {
    private final long mId;
    private final String mName;
    private final String mAvatarUrl;
    private final Drawable mDefAvatar;

    protected BaseContactMan(long id, String name, String avatarUrl, Drawable defAvatar) {
        mId = id;
        mName = name;
        mAvatarUrl = avatarUrl;
        mDefAvatar = defAvatar;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public Drawable getDefAvatar() {
        return mDefAvatar;
    }
}
