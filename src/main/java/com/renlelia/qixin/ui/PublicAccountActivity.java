/*
 * Lists public accounts from the local provider. onCreate hands over to WelcomeActivity unless the
 * core service is running, then sets the title and binds. Once the connection reports a started
 * service, initViews builds the adapter around the service and starts the cursor loader, whose
 * results go into the adapter and toggle the empty text. Views exist only after the first
 * connection, so mAdapter is null until then; onDestroy unbinds.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.PublicAccountAdapter;
import com.renlelia.qixin.utils.ActivityUtils;

/**
 * The public accounts of one organisation (extra tenementId; all of them without it), from table
 * publicAccounts, in PublicAccountAdapter: a row opens the account's chat, its icon the
 * account's card.
 */
public class PublicAccountActivity extends JeActivity {
    private static final String TAG = PublicAccountActivity.class.getSimpleName();
    /**
     * Explicit component for binding; static, so it is built once for all instances.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /** admins is read without a null check by the adapter. */
    private static final String[] PROJECTION = {
            "_id", "name", "jid", "description", "icon_small_url", "ifnull(admins,'') AS admins"
    };

    /**
     * Null or empty means the loader applies no filter and the title falls back to the generic
     * string.
     */
    private String mTenementId;

    private ICoreService mCoreService;
    /**
     * True only if bindService succeeded; onDestroy unbinds only then.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();

    private RecyclerView mListView;
    private TextView mEmptyView;
    private PublicAccountAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            // Returns before setContentView and before binding, so mBinded stays false and
            // onDestroy has nothing to unbind.
            return;
        }
        // Read before initActionBar, which looks the id up for the title.
        mTenementId = getIntent().getStringExtra("tenementId");
        setContentView(R.layout.activity_public_account);
        initActionBar();
        initOnService();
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
        // The title is the organisation's name for the id, or the generic public-account string
        // when there is no id or no name is found.
        String title = TextUtils.isEmpty(mTenementId) ? null
                : TenementHelper.getHelperInstance(this).getTenementNameByTid(mTenementId);
        ((TextView) headView.findViewById(R.id.titleText)).setText(TextUtils.isEmpty(title)
                ? getString(R.string.top_contact_public) : title);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    /** Built once bound: the adapter asks the service for the user's JID. */
    @Override
    protected void initViews() {
        mListView = getViewById(R.id.public_account_list);
        mEmptyView = getViewById(R.id.public_account_empty);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PublicAccountAdapter(this, mCoreService);
        mListView.setAdapter(mAdapter);
        // initLoader reuses an existing loader with this id, so a recreated activity gets the data
        // already loaded instead of a new query.
        getSupportLoaderManager().initLoader(R.id.public_account_loader_id, null, mLoaderCallbacks);
    }

    @Override
    protected void initOnService() {
        // Without BIND_AUTO_CREATE the bind does not create the service; views are built only when
        // the connection arrives.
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
    public void onClick(View v) {
        // Only the back button is routed here; list taps are handled inside the adapter.
        if (v.getId() == R.id.tab_back) {
            ActivityUtils.finishActivity(this);
        }
    }

    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A bound but not started service sends the user to the welcome screen. A
                // RemoteException is only printed, and the code falls through to build the views.
                if (!mCoreService.isStarted()) {
                    ActivityUtils.skip2Activity(PublicAccountActivity.this, WelcomeActivity.class);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Guards against a reconnect building a second adapter and against building views for
            // a finishing activity.
            if (mAdapter == null && !isFinishing()) {
                initViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // tenement_id holds one or more organisation ids ("5,12"), as AppsFragment reads it.
            String selection = TextUtils.isEmpty(mTenementId) ? null : "(',' || tenement_id || ',') LIKE ?";
            // Wrapping both sides in commas matches whole ids only. For id "5" the pattern is
            // "%,5,%": stored "5,12" becomes ",5,12," and matches, while "15" becomes ",15," and
            // does not.
            String[] selectionArgs = TextUtils.isEmpty(mTenementId) ? null : new String[] { "%," + mTenementId + ",%" };
            // Rows are sorted by the pinyin column, ascending.
            return new CursorLoader(PublicAccountActivity.this, UserDataMeta.PublicAccountTable.CONTENT_URI,
                    PROJECTION, selection, selectionArgs, "pinyin ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.changeCursor(data);
            // The empty text shows for a null cursor or zero rows, and the list area otherwise.
            mEmptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader is about to release its cursor, so the adapter is given null and stops
            // reading the old one.
            mAdapter.changeCursor(null);
        }
    };
}
