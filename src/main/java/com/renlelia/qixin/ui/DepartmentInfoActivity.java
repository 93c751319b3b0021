package com.renlelia.qixin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;

/**
 * 某人在某个团队（tid）里的部门信息：团队、部门、职位、电话、分机、工号、工作邮箱，取自本地名片。
 */
public class DepartmentInfoActivity extends JeActivity {
    private static final String TAG = DepartmentInfoActivity.class.getSimpleName();

    private static final String EXTRA_TID = "tid";
    private static final String EXTRA_JID = "jid";

    private String mTid;
    private String mJid;

    private TextView mNameText;
    private LinearLayout mItemsLayout;
    private TextView mEmptyText;

    public static Intent newIntent(Context context, String tid, String jid) {
        Intent intent = new Intent(context, DepartmentInfoActivity.class);
        intent.putExtra(EXTRA_TID, tid);
        intent.putExtra(EXTRA_JID, jid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_info);
        mTid = getIntent().getStringExtra(EXTRA_TID);
        mJid = getIntent().getStringExtra(EXTRA_JID);
        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.department);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mNameText = getViewById(R.id.department_name_text);
        mItemsLayout = getViewById(R.id.department_items_layout);
        mEmptyText = getViewById(R.id.empty_text);

        TenementInfo info = null;
        Vcard vcard = TextUtils.isEmpty(mJid) ? null : VcardHelper.getHelperInstance(this).getVcardById(mJid);
        if (vcard != null) {
            mNameText.setText(vcard.getNickName());
            if (vcard.getTenementList() != null) {
                for (TenementInfo ti : vcard.getTenementList()) {
                    if (ti != null && TextUtils.equals(ti.getTid(), mTid)) {
                        info = ti;
                        break;
                    }
                }
            }
        }
        if (info == null) {
            mEmptyText.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyText.setVisibility(View.GONE);

        String company = info.getCompanyName();
        if (TextUtils.isEmpty(company) && !TextUtils.isEmpty(mTid)) {
            company = TenementHelper.getHelperInstance(this).getTenementNameByTid(mTid);
        }
        addItem(R.string.scra_company, company);
        addItem(R.string.department, info.getDepartment());
        addItem(R.string.position, info.getPosition());
        addItem(R.string.mycard_voice, info.getTelePhone());
        addItem(R.string.scra_ext_phone, info.getExtPhone());
        addItem(R.string.mycard_jobnumber, info.getJobNumber());
        addItem(R.string.myvcard_email, info.getWorkEmail());
    }

    /** One "label  value" row; empty values are left out. */
    private void addItem(int labelRes, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        View row = LayoutInflater.from(this).inflate(R.layout.department_info_item, mItemsLayout, false);
        ((TextView) row.findViewById(R.id.item_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.item_value)).setText(value);
        mItemsLayout.addView(row);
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
