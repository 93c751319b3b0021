/*
 * Sets up the title from titleRes and the text from shareText during onCreate, then shares that
 * same text when the share button is tapped; subclasses supply only those two values. The home
 * arrow closes the screen.
 */
package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ShareMsgUtils;

/**
 * A text to share (InviteFriendActivity, RecommendActivity, CooperationPlatformActivity): shown
 * under the screen's title and sent through the system's share.
 */
public abstract class ShareTextActivity extends JeActivity {

    /**
     * Filled once from shareText in initViews and reused by onClick, so the shared text is always
     * the one shown.
     */
    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_text);
        initActionBar();
        // shareText is called here, once, so a subclass must be able to build its text from the
        // intent alone.
        initViews();
    }

    /** The screen's title. */
    protected abstract int titleRes();

    /** The text shown and shared. */
    protected abstract String shareText();

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleRes());
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mText = shareText();
        ((TextView) getViewById(R.id.share_text)).setText(mText);
        // The layout is shared with RecommendFriendActivity; its avatar and enter button are
        // hidden here.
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
