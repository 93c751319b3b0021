/*
 * Immutable value for one app entry. The constructor is private, so instances come only from
 * create, and every field is final and set once there.
 */
package com.renlelia.qixin.model.entity.apps;

/**
 * 应用页上的一个应用（表 apps 的一行）：是否新应用、是否有新通知、未读消息数。
 */
public class BaseApp {
    private final long mId;
    private final String mName;
    private final boolean mIsNew;
    private final boolean mIsNotify;
    /**
     * Used as given, with no range check.
     */
    private final int mMsgCount;

    private BaseApp(long id, String name, boolean isNew, boolean isNotify, int msgCount) {
        mId = id;
        mName = name;
        mIsNew = isNew;
        mIsNotify = isNotify;
        mMsgCount = msgCount;
    }

    public static BaseApp create(long id, String name, boolean isNew, boolean isNotify, int msgCount) {
        return new BaseApp(id, name, isNew, isNotify, msgCount);
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isNotify() {
        return mIsNotify;
    }

    public int getMsgCount() {
        return mMsgCount;
    }
}
