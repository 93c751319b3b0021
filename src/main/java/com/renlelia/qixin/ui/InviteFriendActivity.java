/*
 * Supplies ShareTextActivity with a title resource and an invitation text built from the user's
 * own JID, preferring the locally stored nickname.
 */
package com.renlelia.qixin.ui;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 邀请好友：以自己（extra "jid"）的名字和帐号写邀请语，经系统分享发出。
 */
public class InviteFriendActivity extends ShareTextActivity {
    private static final String TAG = InviteFriendActivity.class.getSimpleName();

    @Override
    protected int titleRes() {
        return R.string.invite_friend;
    }

    @Override
    protected String shareText() {
        String jid = getIntent().getStringExtra("jid");
        // With no jid, account is empty and name stays null, so the fallback below makes name
        // empty too; for example, "alice@host/res" gives account "alice".
        String account = jid == null ? "" : StringUtils.parseName(jid);
        String name = jid == null ? null : VcardHelper.getHelperInstance(this).getNickNameByJid(jid);
        if (name == null || name.length() == 0) {
            name = account;
        }
        return getString(R.string.invite_text, name, account);
    }
}
