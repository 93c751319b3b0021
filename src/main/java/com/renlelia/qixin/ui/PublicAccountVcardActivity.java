/*
 * Reads the jid extra once in onCreate, reduces it to its bare form and looks the account up in
 * the local table; the title, name, description and avatar are then all filled from that one
 * lookup. When no account is stored, the jid stands in for the name, the description is empty and
 * the avatar is the head_notice drawable. The send button opens the account's chat, and the back
 * view in the action bar closes the screen.
 */
package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The card of the public account named by the extra "jid": icon, name and description from the
 * local publicAccounts table, and a button that opens its chat.
 */
public class PublicAccountVcardActivity extends JeActivity {
    private static final String TAG = PublicAccountVcardActivity.class.getSimpleName();

    protected String mJid;
    protected PublicAccount mPublicAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_account_vcard);
        mJid = getIntent().getStringExtra("jid");
        if (!TextUtils.isEmpty(mJid)) {
            // Strips any resource part, so "a@b/c" becomes "a@b"; the lookup and the chat both use
            // this bare jid. An empty or absent extra skips this and the lookup, leaving
            // mPublicAccount null.
            mJid = StringUtils.parseBareAddress(mJid);
            mPublicAccount = PublicAccountHelper.getHelperInstance(this).getPublicAccount(mJid);
        }
        // Runs after the lookup because the title and the views read mPublicAccount through
        // getName.
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);
        ((TextView) headView.findViewById(R.id.titleText)).setText(getName());
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        TextView nameText = getViewById(R.id.pa_vcard_name);
        nameText.setText(getName());
        TextView descText = getViewById(R.id.pa_vcard_desc);
        // An empty text when the account is not stored locally.
        descText.setText(mPublicAccount == null ? "" : mPublicAccount.getDescription());
        CircleImageView avatarView = getViewById(R.id.pa_vcard_avatar);
        GlideImageLoader.loadAvaterImage(this, avatarView, getResources().getDrawable(R.drawable.head_notice),
                mPublicAccount == null ? null : mPublicAccount.getIconUrl());
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.pa_vcard_send).setOnClickListener(this);
    }

    /** The account's name, or its jid while the account is not stored locally. */
    protected String getName() {
        if (mPublicAccount != null && !TextUtils.isEmpty(mPublicAccount.getName())) {
            return mPublicAccount.getName();
        }
        // With neither a stored name nor a jid, the name is an empty text.
        return mJid == null ? "" : mJid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.pa_vcard_send:
                // Uses the bare jid and the same name the card shows; 4 is the chat type
                // UniverseSearchActivity also gives to jids containing "@jepublic".
                Utils.startChat(this, ChatActivity.class, mJid, getName(), 4);
                break;
            default:
                break;
        }
    }
}
