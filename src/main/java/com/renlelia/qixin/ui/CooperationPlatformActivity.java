/*
 * Supplies ShareTextActivity with two values: the promotion title resource and the promotion text
 * that gets shared.
 */
package com.renlelia.qixin.ui;

import com.renlelia.qixin.R;

/**
 * 推广平台：介绍推广合作，并可把推广语经系统分享发出。
 */
public class CooperationPlatformActivity extends ShareTextActivity {
    private static final String TAG = CooperationPlatformActivity.class.getSimpleName();

    @Override
    protected int titleRes() {
        return R.string.promotion;
    }

    @Override
    protected String shareText() {
        return getString(R.string.promotion_text);
    }
}
