/*
 * newIntent packs a team id and a jid into the intent, and onCreate reads them back. The activity
 * then binds to the core service, and onServiceConnected calls initOnService, which reads the
 * person's card from the local database and passes it to showInfo. showInfo picks the card's entry
 * for this team and adds one row per non-empty field through addItem. A failed bind, a remote
 * error, an empty jid or a missing team entry each end in the empty message instead.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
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
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;

/**
 * 某人在某个团队（tid）里的部门信息：团队、部门、职位、电话、分机、工号、工作邮箱，
 * 取自本地名片（IVcardManager.getVcardFromDB，带各团队的职位）。
 */
public class DepartmentInfoActivity extends JeActivity {
    private static final String TAG = DepartmentInfoActivity.class.getSimpleName();

    /**
     * Extra keys shared by newIntent and onCreate.
     */
    private static final String EXTRA_TID = "tid";
    private static final String EXTRA_JID = "jid";

    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    /**
     * Its onServiceConnected triggers the data load.
     */
    private final ServiceConnection mServConn = new MyServiceConnection();
    private ICoreService mCoreService;
    private boolean mBinded = false;

    private String mTid;
    private String mJid;

    private TextView mNameText;
    private LinearLayout mItemsLayout;
    /**
     * Shown only when no team entry matches the tid.
     */
    private TextView mEmptyText;

    /**
     * Either argument may be null. onCreate reads both back unchanged.
     */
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
        // Binding waits until initViews has run, because the connection callback fills those
        // views. If binding fails, the empty message appears at once, since no callback will ever
        // come.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
        if (!mBinded) {
            showInfo(null);
        }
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
        // Hidden until a result is known, so the screen stays blank while waiting for the service.
        mEmptyText.setVisibility(View.GONE);
    }

    /**
     * Called only after mCoreService has been set by onServiceConnected. A RemoteException or an
     * empty jid leaves vcard null, which showInfo renders as the empty state.
     */
    @Override
    protected void initOnService() {
        Vcard vcard = null;
        try {
            if (!TextUtils.isEmpty(mJid)) {
                vcard = mCoreService.getVcardManager().getVcardFromDB(mJid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        showInfo(vcard);
    }

    private void showInfo(Vcard vcard) {
        TenementInfo info = null;
        // Cleared first so a second connection callback rebuilds the rows instead of doubling
        // them.
        mItemsLayout.removeAllViews();
        if (vcard != null) {
            mNameText.setText(vcard.getNickName());
            if (vcard.getTenementList() != null) {
                // The first entry whose tid equals mTid wins, and null entries are skipped.
                // TextUtils.equals counts two nulls as equal, so a null mTid matches an entry with
                // a null tid.
                for (TenementInfo ti : vcard.getTenementList()) {
                    if (ti != null && TextUtils.equals(ti.getTid(), mTid)) {
                        info = ti;
                        break;
                    }
                }
            }
        }
        // The name text is set only when a card exists. With no match, the rows stay empty and
        // only the message shows.
        if (info == null) {
            mEmptyText.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyText.setVisibility(View.GONE);

        String company = info.getCompanyName();
        // Falls back to the locally stored team name when the entry has no company name.
        if (TextUtils.isEmpty(company) && !TextUtils.isEmpty(mTid)) {
            company = TenementHelper.getHelperInstance(this).getTenementNameByTid(mTid);
        }
        // These three rows pass no meta id, so they are never hidden or relabeled. They are left
        // out only when empty; for example, a position of "" adds no row.
        addItem(info, null, R.string.company, company);
        addItem(info, null, R.string.department, info.getDepartment());
        addItem(info, null, R.string.position, info.getPosition());
        // These meta ids are keys into the team's meta map, which can hide a row or rename its
        // label.
        addItem(info, "telephone", R.string.mycard_voice, info.getTelePhone());
        addItem(info, "extTelephone", R.string.ext_phone, info.getExtPhone());
        addItem(info, "jobNumber", R.string.mycard_jobnumber, info.getJobNumber());
        addItem(info, "workEmail", R.string.myvcard_email, info.getWorkEmail());
    }

    /**
     * One "label  value" row; empty values and fields the team hides (Meta show mode "hide") are
     * left out, and the team's own name for the field (Meta dn) replaces the label.
     */
    private void addItem(TenementInfo info, String metaId, int labelRes, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Meta is null when there is no id or no map, and then the row shows with the default
        // label.
        Meta meta = metaId == null || info.getMetaMap() == null ? null : info.getMetaMap().get(metaId);
        if (meta != null && "hide".equals(meta.getShowMode())) {
            return;
        }
        // Inflating with the parent but attachToRoot false gives the row the layout params of
        // mItemsLayout without adding it yet. It is added at the end, after its texts are set.
        View row = LayoutInflater.from(this).inflate(R.layout.department_info_item, mItemsLayout, false);
        if (meta != null && !TextUtils.isEmpty(meta.getDn())) {
            ((TextView) row.findViewById(R.id.item_label)).setText(meta.getDn());
        } else {
            ((TextView) row.findViewById(R.id.item_label)).setText(labelRes);
        }
        ((TextView) row.findViewById(R.id.item_value)).setText(value);
        mItemsLayout.addView(row);
    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if bindService succeeded in onCreate.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
