/*
 * Adds the tenement id, the super admin and an update flag to the shared contact fields. Like the
 * other kinds it is built only through create, and its icon url is kept as the avatar url.
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

/**
 * 联系人页上的一个企业（租户）：tid、超级管理员、组织架构是否有更新（has_newer 为 "1"）。
 */
public class TenementContactMan extends BaseContactMan {
    private final String mTid;
    private final String mSuperAdmin;
    private final String mHasNewer;

    private TenementContactMan(long id, String name, String iconUrl, Drawable defAvatar, String tid,
            String superAdmin, String hasNewer) {
        super(id, name, iconUrl, defAvatar);
        mTid = tid;
        mSuperAdmin = superAdmin;
        mHasNewer = hasNewer;
    }

    public static TenementContactMan create(long id, String name, String iconUrl, Drawable defAvatar, String tid,
            String superAdmin, String hasNewer) {
        return new TenementContactMan(id, name, iconUrl, defAvatar, tid, superAdmin, hasNewer);
    }

    public String getTid() {
        return mTid;
    }

    /**
     * Only the exact string "1" counts as an update; null, "0" or any other value gives false.
     */
    public boolean hasNewer() {
        return "1".equals(mHasNewer);
    }
}
