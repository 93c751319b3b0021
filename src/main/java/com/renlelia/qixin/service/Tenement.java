/*
 * An immutable pair of tenant id and name that the constructor sets once; the class itself loads
 * nothing.
 */
package com.renlelia.qixin.service;

/**
 * 租户（企业，表 tenements）。
 */
public class Tenement {
    /** getTenement 的取数方式：只读本地数据库。 */
    public static final int TYPE_LOAD_DB = 0;
    /** getTenement 的取数方式：向服务器请求。 */
    public static final int TYPE_LOAD_SERVER = 1;

    private String mTid;
    private String mName;

    public Tenement(String tid, String name) {
        mTid = tid;
        mName = name;
    }

    public String getTid() {
        return mTid;
    }

    public String getName() {
        return mName;
    }
}
