package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The card of a colleague (extra "jid", optional "phonenum"): avatar, name, English name and
 * signature, department, mobile, in-app number and mail from the local vcards; buttons to chat
 * with the colleague and to call (the number passed, else the mobile).
 */
public class OfficeVcardActivity extends JeActivity {
    private static final String TAG = OfficeVcardActivity.class.getSimpleName();
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    private String mJid;
    private String mPhoneNum;
    private Vcard mVcard;
    private ICoreService mCoreService;
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoreService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_vcard);
        mJid = getIntent().getStringExtra("jid");
        mJid = mJid == null ? "" : StringUtils.parseBareAddress(mJid);
        mPhoneNum = getIntent().getStringExtra("phonenum");
        mVcard = VcardHelper.getHelperInstance(this).getVcardById(mJid);
        initOnService();
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initOnService() {
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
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
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.scrb_title_office_vcard);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        ((TextView) getViewById(R.id.person_vcard_name)).setText(getName());
        CircleImageView avatarView = getViewById(R.id.person_vcard_avatar);
        GlideImageLoader.loadAvaterImage(this, avatarView, getResources().getDrawable(R.drawable.default_image),
                mVcard == null ? null : mVcard.getAvatarUrl());
        LinearLayout infoLayout = getViewById(R.id.person_vcard_info);
        if (mVcard != null) {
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
            addInfoRow(infoLayout, R.string.scrb_vcard_department, PositionHelper.getHelperInstance(this).getOneDepartmentByJid(mJid));
            addInfoRow(infoLayout, R.string.scrb_vcard_cell, mVcard.getWorkCell() == null ? null : mVcard.getWorkCell().getPhoneNum());
            addInfoRow(infoLayout, R.string.scrb_vcard_sip, mVcard.getSipAccount() == null ? null : mVcard.getSipAccount().getPhoneNum());
            addInfoRow(infoLayout, R.string.scrb_vcard_email, mVcard.getCompanyEmail());
        }
        if (!TextUtils.isEmpty(mPhoneNum) && (mVcard == null || mVcard.getWorkCell() == null
                || !mPhoneNum.equals(mVcard.getWorkCell().getPhoneNum()))) {
            addInfoRow(infoLayout, R.string.scrb_vcard_phone, mPhoneNum);
        }
        getViewById(R.id.person_vcard_call).setVisibility(TextUtils.isEmpty(getCallNumber()) ? View.GONE : View.VISIBLE);
    }

    private void addInfoRow(LinearLayout infoLayout, int labelId, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        TextView row = new TextView(this);
        row.setPadding(0, 24, 0, 24);
        row.setTextColor(getResources().getColor(R.color.main_title_color));
        row.setText(getString(R.string.scrb_vcard_row, getString(labelId), value));
        infoLayout.addView(row);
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
        return mJid;
    }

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
                Utils.startChat(this, ChatActivity.class, mJid, getName(), 1);
                break;
            case R.id.person_vcard_call:
                if (mCoreService != null) {
                    CallMenuUtils.showCallMenu(this, mCoreService, getCallNumber(), mJid, getName(), null);
                } else {
                    PhoneUtils.callPhone(this, getCallNumber());
                }
                break;
            default:
                break;
        }
    }
}
