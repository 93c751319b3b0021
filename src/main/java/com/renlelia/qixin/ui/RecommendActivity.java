/*
 * Supplies ShareTextActivity with its title and text: a non-empty extra "name" is formatted into
 * recommend_text, while an absent or empty one gives recommend_text_noname, which is then both
 * shown and shared.
 */
package com.renlelia.qixin.ui;

import android.text.TextUtils;

import com.renlelia.qixin.R;

/**
 * 推荐企信给别人：显示以自己名字（extra "name"）写的推荐语，经系统分享发出。
 */
public class RecommendActivity extends ShareTextActivity {
    private static final String TAG = RecommendActivity.class.getSimpleName();

    @Override
    protected int titleRes() {
        return R.string.recommend_qixin;
    }

    @Override
    protected String shareText() {
        String name = getIntent().getStringExtra("name");
        return TextUtils.isEmpty(name) ? getString(R.string.recommend_text_noname)
                : getString(R.string.recommend_text, name);
    }
}
