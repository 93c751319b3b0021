package com.renlelia.qixin.ui.widget;

import android.support.annotation.StringRes;

/**
 * One tab of the main screen: its title and the fragment class shown in it.
 */
public class NavigatorInfo {

    private final int mNameId;
    private final Class<?> mClazz;

    public NavigatorInfo(@StringRes int nameId, Class<?> clazz) {
        mNameId = nameId;
        mClazz = clazz;
    }

    public int getNameId() {
        return mNameId;
    }

    public Class<?> getClazz() {
        return mClazz;
    }
}
