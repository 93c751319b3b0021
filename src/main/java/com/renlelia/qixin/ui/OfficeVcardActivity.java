/*
 * Shows a colleague's card in rows. onCreate normalises the JID, binds the core service and draws
 * what it already has. Once bound, initOnService shows the stored card, then a LoadVcardTask
 * fetches a newer one and redraws. mVcard, mJID, mCoreService and mVCardItemList are inherited
 * from VcardItemsActivity, whose showVcardItems and showExtAttribute add rows to the list.
 * initViews rebuilds everything from mVcard and the passed number, so it is valid before any card
 * exists and again for each newer one; onDestroy unsubscribes the JID and unbinds.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.task.LoadVcardTask;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The card of a colleague (extra "jid", optional "phonenum"), read-only: avatar, name, English name
 * and signature, then the rows of the card as the vcard manager brings it (mobile, e-mail, each
 * company's department, position, telephone, extension and extra attributes, left out where a
 * display rule hides them), the in-app number and the number passed; buttons to chat with the
 * colleague and to call (the number passed, else the mobile).
 */
public class OfficeVcardActivity extends VcardItemsActivity {
    private static final String TAG = OfficeVcardActivity.class.getSimpleName();
    /**
     * Names the service component explicitly; being static, it is built once and shared by every
     * instance.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    private String mPhoneNum;
    /**
     * True only if bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            // Runs on every connection, so a reconnect loads and draws the card again.
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, onDestroy skips the unsubscribe and the call button dials directly.
            mCoreService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_vcard);
        mJID = getIntent().getStringExtra("jid");
        // Reduces the JID to its bare form, e.g. "bob@host/phone" becomes "bob@host". A missing
        // extra becomes "", so later lookups and getName never see null.
        mJID = mJID == null ? "" : StringUtils.parseBareAddress(mJID);
        mPhoneNum = getIntent().getStringExtra("phonenum");
        // Must be found before initViews, which clears this list on every call.
        mVCardItemList = getViewById(R.id.person_vcard_info);
        // Without BIND_AUTO_CREATE this bind does not create the service; the connection arrives
        // only once the service is running.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        initActionBar();
        // First draw, with mVcard still null: the name shows the JID and only the passed number,
        // if any, gets a row.
        initViews();
        setListeners();
    }

    /** Shows the card as stored, then asks the server for a newer one (subscribing to its changes). */
    @Override
    protected void initOnService() {
        new LoadVcardTask(mCoreService) {
            @Override
            protected void onPreExecute() {
                try {
                    // onPreExecute runs on the UI thread, so the stored card is read synchronously
                    // before the task starts; on RemoteException mVcard keeps its previous value.
                    mVcard = mCoreService.getVcardManager().getVcardFromDB(mJID);
                } catch (RemoteException e) {
                    JeLog.e(TAG, "no stored card of " + mJID + ": " + e.getMessage());
                }
                initViews();
                // Hands the task the JID and the stored version (null when nothing is stored)
                // before it runs.
                setJid(mJID);
                setVersion(mVcard == null ? null : mVcard.getVersion());
            }

            @Override
            protected void onPostExecute(Vcard vcard) {
                // A null result leaves the stored card on screen.
                if (vcard != null) {
                    mVcard = vcard;
                    initViews();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mCoreService != null) {
                // Undoes the subscription for this JID; it is skipped when the service never
                // connected or has disconnected.
                mCoreService.getContactManager().unSubscribe(mJID);
            }
        } catch (RemoteException e) {
            JeLog.e(TAG, "unsubscribe " + mJID + ": " + e.getMessage());
        }
        if (mBinded) {
            unbindService(mServConn);
            // Cleared so a repeated call cannot unbind twice.
            mBinded = false;
        }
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
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.title_office_vcard);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        ((TextView) getViewById(R.id.person_vcard_name)).setText(getName());
        CircleImageView avatarView = getViewById(R.id.person_vcard_avatar);
        // With no card the loader gets a null URL next to the default image.
        GlideImageLoader.loadAvaterImage(this, avatarView, getResources().getDrawable(R.drawable.default_image),
                mVcard == null ? null : mVcard.getAvatarUrl());
        // Clears old rows first, so a redraw with a newer card does not duplicate them.
        mVCardItemList.removeAllViews();
        if (mVcard != null) {
            // A newline separates the English name and the signature only when both are set: "Bob"
            // and "Busy" give "Bob\nBusy", a signature alone gives "Busy".
            StringBuilder sub = new StringBuilder();
            if (!TextUtils.isEmpty(mVcard.getEngName())) {
                sub.append(mVcard.getEngName());
            }
            if (!TextUtils.isEmpty(mVcard.getSignatrue())) {
                if (sub.length() > 0) {
                    sub.append('\n');
                }
                sub.append(mVcard.getSignatrue());
            }
            ((TextView) getViewById(R.id.person_vcard_sub)).setText(sub.toString());
            showVcardItems();
            // Adds the in-app number row from the card's SIP account, or null when the card has
            // none.
            showExtAttribute(getString(R.string.vcard_sip), mVcard.getSipAccount() == null ? null
                    : mVcard.getSipAccount().getPhoneNum(), "callNum", Vcard.PHONE_TYPE_SIP, null);
        }
        // The passed number gets its own row only when there is no card, no work cell, or a
        // different work-cell number; for example, passed "123" with work cell "123" adds no row.
        if (!TextUtils.isEmpty(mPhoneNum) && (mVcard == null || mVcard.getWorkCell() == null
                || !mPhoneNum.equals(mVcard.getWorkCell().getPhoneNum()))) {
            showExtAttribute(getString(R.string.vcard_phone), mPhoneNum, "callNum", 15, null);
        }
        // The call button appears exactly when getCallNumber has a number.
        getViewById(R.id.person_vcard_call).setVisibility(TextUtils.isEmpty(getCallNumber()) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.person_vcard_send).setOnClickListener(this);
        getViewById(R.id.person_vcard_call).setOnClickListener(this);
    }

    private String getName() {
        if (mVcard != null && !TextUtils.isEmpty(mVcard.getNickName())) {
            return mVcard.getNickName();
        }
        // Falls back to the bare JID, which is "" when no jid was passed.
        return mJID;
    }

    /**
     * The passed number takes precedence over the card's work cell; with neither, the result is
     * null.
     */
    private String getCallNumber() {
        if (!TextUtils.isEmpty(mPhoneNum)) {
            return mPhoneNum;
        }
        if (mVcard != null && mVcard.getWorkCell() != null) {
            return mVcard.getWorkCell().getPhoneNum();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.person_vcard_send:
                Utils.startChat(this, ChatActivity.class, mJID, getName(), 1);
                break;
            case R.id.person_vcard_call:
                // With the service bound the user picks how to call from a menu; without it the
                // same number is dialled directly.
                if (mCoreService != null) {
                    CallMenuUtils.showCallMenu(this, mCoreService, getCallNumber(), mJID, getName(), null);
                } else {
                    PhoneUtils.callPhone(this, getCallNumber());
                }
                break;
            default:
                break;
        }
    }
}
