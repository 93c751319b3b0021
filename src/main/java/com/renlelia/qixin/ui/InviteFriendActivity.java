package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.utils.ShareMsgUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 邀请好友：以自己（extra "jid"）的名字和帐号写邀请语，经系统分享发出。
 */
public class InviteFriendActivity extends JeActivity {
    private static final String TAG = InviteFriendActivity.class.getSimpleName();

    private String mJid;
    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_text);
        mJid = getIntent().getStringExtra("jid");
        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.scra_invite_friend);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        String account = mJid == null ? "" : StringUtils.parseName(mJid);
        String name = mJid == null ? null : VcardHelper.getHelperInstance(this).getNickNameByJid(mJid);
        if (name == null || name.length() == 0) {
            name = account;
        }
        mText = getString(R.string.scra_invite_text, name, account);
        ((TextView) getViewById(R.id.share_text)).setText(mText);
        getViewById(R.id.share_avatar).setVisibility(View.GONE);
        getViewById(R.id.btn_enter).setVisibility(View.GONE);
        getViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            ShareMsgUtils.shareURL(this, mText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
