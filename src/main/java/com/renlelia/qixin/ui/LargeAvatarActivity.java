/*
 * Shows one contact's name and avatar full screen with the action bar hidden. onCreate reads the
 * two extras, and initViews then looks up the avatar URL in the local card and passes it to the
 * image loader with a default drawable built from the same jid and name. A click on the avatar or
 * on the surrounding layout closes the screen with a fade.
 */
package com.renlelia.qixin.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.utils.GlideImageLoader;

/**
 * 查看大头像：extras "jid"、"name"；头像地址取自本地名片，没有时显示默认头像。点一下关闭。
 */
public class LargeAvatarActivity extends JeActivity {
    private static final String TAG = LargeAvatarActivity.class.getSimpleName();

    private String mJid;
    private String mName;

    private ImageView mAvatarView;
    private TextView mNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_avatar);
        // Both extras must be read before initViews, which uses them for the name, the default
        // drawable and the URL lookup.
        mJid = getIntent().getStringExtra("jid");
        mName = getIntent().getStringExtra("name");
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViews() {
        mAvatarView = getViewById(R.id.large_avatar);
        mNameText = getViewById(R.id.large_avatar_name);
        // A missing name is shown as empty text.
        mNameText.setText(mName == null ? "" : mName);

        Drawable defAvatar = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mJid, mName);
        // With no jid the card is not queried, and the loader gets a null URL next to the default
        // drawable.
        String url = mJid == null ? null : VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mJid);
        GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvatar, url);
    }

    @Override
    protected void setListeners() {
        // Both views go to the same onClick, which ignores the view id.
        mAvatarView.setOnClickListener(this);
        getViewById(R.id.large_avatar_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
        // Called right after finish, so the fade replaces the default exit animation.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }
}
