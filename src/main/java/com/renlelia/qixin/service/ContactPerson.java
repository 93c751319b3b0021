/*
 * Holds one person's name and authentication phone number together with a flag for whether the
 * account exists; the two-argument constructor sets that flag to false.
 */
package com.renlelia.qixin.service;

/**
 * 邀请或创建用户时的一个人：姓名、认证手机号，以及账号是否已建好。
 */
public class ContactPerson {
    private String mName;
    private String mAuthPhone;
    private boolean mCreated;

    public ContactPerson(String name, String authPhone) {
        this(name, authPhone, false);
    }

    public ContactPerson(String name, String authPhone, boolean created) {
        mName = name;
        mAuthPhone = authPhone;
        mCreated = created;
    }

    public String getName() {
        return mName;
    }

    public String getAuthPhone() {
        return mAuthPhone;
    }
}
