/*
 * onCreate reads the extras into fields, binds to the core service, builds a custom action bar,
 * and fills the header and list. The call log is queried once, synchronously, and the resulting
 * cursor is handed to the adapter. onDestroy passes the adapter a null cursor and unbinds. The
 * call button uses the service's call menu when the binding is live and falls back to a plain
 * phone call otherwise.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.CallDetailsAdapter;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;

/**
 * The calls with one person (extras callName, callNum, callJid, groupId, callType from the call
 * log row): name, number and avatar, every call with that jid (or, without a jid, that number) from
 * the call log, newest first, and a button that calls back.
 */
public class CallDetailsActivity extends JeActivity {
    private static final String TAG = CallDetailsActivity.class.getSimpleName();
    /**
     * An explicit component intent shared by every instance and set once in the static block
     * below. bindService needs an explicit component on current Android versions.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /** The call log's columns under the names CallDetailsAdapter reads. */
    private static final String[] PROJECTION = {
            "_id",
            "call_user AS call_jid",
            "starttime AS call_date",
            "call_type",
            "call_duration",
            "call_num",
            "call_name"
    };

    /**
     * Any of these may be null if the caller left the extra out.
     */
    private String mCallName;
    private String mCallNum;
    private String mCallJid;
    private String mGroupId;
    /**
     * Set to -1 when the callType extra is absent.
     */
    private int mCallType;

    private CallDetailsAdapter mAdapter;
    private ICoreService mCoreService;
    /**
     * True only if bindService succeeded. unbindService on a connection that was never bound
     * throws IllegalArgumentException, so onDestroy checks this flag first.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mCoreService stays null until this runs and again after a disconnect, which is how
            // onClick picks the dialing fallback.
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
        setContentView(R.layout.activity_call_details);
        Intent intent = getIntent();
        mCallName = intent.getStringExtra("callName");
        mCallNum = intent.getStringExtra("callNum");
        mCallJid = intent.getStringExtra("callJid");
        mGroupId = intent.getStringExtra("groupId");
        mCallType = intent.getIntExtra("callType", -1);
        // Binding starts first so the connection can arrive while the views are built. initViews
        // depends on the extras read just above.
        initOnService();
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initOnService() {
        // No BIND_AUTO_CREATE is passed, so this connects only to a service that is already
        // running. BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's
        // visibility.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Passing a null cursor detaches the query result from the list before the activity
            // goes away.
            mAdapter.changeCursor(null);
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        // Under a theme without an action bar, the custom header and its back button are simply
        // not shown.
        if (ab == null) {
            return;
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.title_call_details);
        // A back tap is handled in onClick under tab_back.
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        ((TextView) getViewById(R.id.call_details_name)).setText(TextUtils.isEmpty(mCallName) ? mCallNum : mCallName);
        ((TextView) getViewById(R.id.call_details_num)).setText(mCallNum);
        // With no jid, no avatar lookup is done and null is passed as the URL.
        CircleImageView avatarView = getViewById(R.id.call_details_avatar);
        GlideImageLoader.loadAvaterImage(this, avatarView, getResources().getDrawable(R.drawable.default_image),
                TextUtils.isEmpty(mCallJid) ? null : VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mCallJid));
        // Without a number the call button is hidden, so onClick never tries to dial an empty
        // number.
        getViewById(R.id.call_details_call).setVisibility(TextUtils.isEmpty(mCallNum) ? View.GONE : View.VISIBLE);

        ListView listView = getViewById(R.id.call_details_list);
        mAdapter = new CallDetailsAdapter(this);
        listView.setAdapter(mAdapter);
        String selection;
        String[] selectionArgs;
        // A jid takes precedence over a number. For example, jid "a@b" selects call_user = "a@b"
        // with data_type 0, and only when the jid is empty or null is the number used instead.
        if (!TextUtils.isEmpty(mCallJid)) {
            selection = "call_user=? AND data_type=?";
            selectionArgs = new String[] { mCallJid, "0" };
        } else {
            selection = "call_num=? AND data_type=?";
            // A missing number becomes "", so the argument array never holds a null.
            selectionArgs = new String[] { mCallNum == null ? "" : mCallNum, "0" };
        }
        // The query runs on the main thread. PROJECTION renames the columns so the adapter can
        // read them as call_jid and call_date.
        Cursor cursor = getContentResolver().query(UserDataMeta.ConverseLogTable.CONTENT_URI, PROJECTION,
                selection, selectionArgs, "starttime DESC");
        mAdapter.changeCursor(cursor);
    }

    @Override
    protected void setListeners() {
        // Only the call button is wired here; the back button gets its listener in initActionBar.
        getViewById(R.id.call_details_call).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.call_details_call:
                // The service's call menu receives the number, jid and name. While unbound, the
                // number alone goes to PhoneUtils.callPhone.
                if (mCoreService != null) {
                    CallMenuUtils.showCallMenu(this, mCoreService, mCallNum, mCallJid, mCallName, null);
                } else {
                    PhoneUtils.callPhone(this, mCallNum);
                }
                break;
            default:
                break;
        }
    }
}
