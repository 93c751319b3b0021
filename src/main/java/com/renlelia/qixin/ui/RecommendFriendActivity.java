/*
 * Shows the new account and its avatar on the share-text layout, keeping the avatar and the enter
 * button that ShareTextActivity hides. Share sends the generic recommendation; enter, or the back
 * key, starts MainActivity and closes this screen, handing the avatar path on.
 */
package com.renlelia.qixin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ShareMsgUtils;

/**
 * 注册后首次登录成功的页面：显示新帐号（extra "account"）和选的头像（extra "avatarPath"），
 * 可把企信推荐给好友，然后进入主界面。
 */
public class RecommendFriendActivity extends JeActivity {
    private static final String TAG = RecommendFriendActivity.class.getSimpleName();

    private String mAccount;
    private String mAvatarPath;
    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_text);
        mAccount = getIntent().getStringExtra("account");
        mAvatarPath = getIntent().getStringExtra("avatarPath");
        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.recommend_friend);
        }
    }

    @Override
    protected void initViews() {
        // A null account is formatted in as an empty string, so the text never contains "null".
        mText = getString(R.string.recommend_friend_text, mAccount == null ? "" : mAccount);
        ((TextView) getViewById(R.id.share_text)).setText(mText);

        ImageView avatar = getViewById(R.id.share_avatar);
        // decodeFile gives null for a path it cannot read, which also falls back to the default
        // avatar drawn from the account.
        Bitmap bmp = TextUtils.isEmpty(mAvatarPath) ? null : BitmapFactory.decodeFile(mAvatarPath);
        if (bmp != null) {
            avatar.setImageBitmap(bmp);
        } else {
            avatar.setImageDrawable(DefaultResourceFactorys.getDefaultAvaterDrawable(this, mAccount, mAccount));
        }
        getViewById(R.id.btn_share).setOnClickListener(this);
        getViewById(R.id.btn_enter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                // Shares the no-name recommendation, not mText, so the account text shown above is
                // not what is sent.
                ShareMsgUtils.shareURL(this, getString(R.string.recommend_text_noname));
                break;
            case R.id.btn_enter:
                gotoMain();
                break;
            default:
                break;
        }
    }

    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The avatar path is forwarded only when one was given.
        if (!TextUtils.isEmpty(mAvatarPath)) {
            intent.putExtra("avatarPath", mAvatarPath);
        }
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so backing out of MainActivity
        // does not return to it.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 已登录：返回键同样进入主界面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoMain();
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
