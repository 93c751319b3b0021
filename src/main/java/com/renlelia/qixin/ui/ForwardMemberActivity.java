/*
 * onCreate reads the extras and binds to the core service. Once connected, ForwardRecentlyFragment
 * is added, and it reaches back through getCoreService and getIgnoreJid. buildForwardConfirmDialog
 * asks the user to confirm; OK then calls returnContact when forward_from is FORWARD_FROM_WEB and
 * forwardTo otherwise. Both of those always finish the activity.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.ui.forwardmember.ForwardRecentlyFragment;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.DialogUtils;

import java.util.ArrayList;

/**
 * Picks a recent conversation (ForwardRecentlyFragment) and, once confirmed, either forwards the
 * offline files of extra forward_offlines (forward_type 8, from FileManagementActivity; ignore_jid
 * is the conversation they come from, left out of the list) to it, one message per file with its
 * name and download address, or, with forward_from 2 (a web page picking one contact), returns the
 * picked person as the Vcard extra "contact".
 */
public class ForwardMemberActivity extends JeActivity {
    private static final String TAG = ForwardMemberActivity.class.getSimpleName();
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /** forward_from: a web page picks one contact. */
    public static final int FORWARD_FROM_WEB = 2;
    /** forward_type: offline files (FileManagementActivity). */
    public static final int FORWARD_TYPE_OFFLINE_FILE = 8;

    /**
     * Defaults to 0 when absent, which means not the web pick.
     */
    private int mForwardFrom;
    /**
     * Defaults to -1, for which forwardTo only closes.
     */
    private int mForwardType;
    /**
     * Null when the extra is absent.
     */
    private ArrayList<OfflineFile> mOfflineFiles;
    private String mIgnoreJid;

    private ICoreService mCoreService;
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips binding, so mBinded stays false for onDestroy.
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            return;
        }
        Intent intent = getIntent();
        mForwardFrom = intent.getIntExtra("forward_from", 0);
        mForwardType = intent.getIntExtra("forward_type", -1);
        mOfflineFiles = intent.getParcelableArrayListExtra("forward_offlines");
        mIgnoreJid = intent.getStringExtra("ignore_jid");
        // The extras are read before initActionBar because the title depends on mForwardFrom.
        setContentView(R.layout.activity_forward_member);
        initActionBar();
        // This only binds. The list appears once the connection arrives.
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
        ((TextView) headView.findViewById(R.id.titleText)).setText(mForwardFrom == FORWARD_FROM_WEB
                ? R.string.pick_contact : R.string.forward);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    /** The list needs the service (ForwardAdapter asks for it), so it is added once bound. */
    @Override
    protected void initViews() {
        // The check avoids a second fragment when the connection callback fires again, or when the
        // fragment was restored after recreation. commitAllowingStateLoss is used because the
        // callback can arrive after state is saved, where commit() would throw
        // IllegalStateException.
        if (getSupportFragmentManager().findFragmentById(R.id.forward_fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.forward_fragment_container, ForwardRecentlyFragment.newInstance(this))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void initOnService() {
        // No BIND_AUTO_CREATE is passed, so this relies on the service already running, which
        // onCreate checked.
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

    /**
     * Null before the connection and after a disconnect.
     */
    public ICoreService getCoreService() {
        return mCoreService;
    }

    /** The conversation not offered as a target ("" for none). */
    public String getIgnoreJid() {
        return mIgnoreJid == null ? "" : mIgnoreJid;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_back) {
            ActivityUtils.finishActivity(this);
        }
    }

    /** Asks before forwarding to (or picking) jid, shown as name. */
    public void buildForwardConfirmDialog(final String jid, final String name) {
        // The chosen string resource takes the display name as its format argument.
        String tip = getString(mForwardFrom == FORWARD_FROM_WEB ? R.string.pick_confirm : R.string.forward_confirm,
                name);
        // Only OK has a listener; Cancel just dismisses the dialog.
        Dialog dialog = DialogUtils.showCommonDialog(this, getString(R.string.tip), tip, getString(R.string.cancel),
                getString(R.string.ok), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The branch is chosen by forward_from at the moment OK is tapped.
                        if (mForwardFrom == FORWARD_FROM_WEB) {
                            returnContact(jid, name);
                        } else {
                            forwardTo(jid);
                        }
                    }
                });
        dialog.show();
    }

    private void returnContact(String jid, String name) {
        Vcard vcard = null;
        try {
            // Without a service or card manager, the lookup is skipped and a minimal card is built
            // instead.
            if (mCoreService != null && mCoreService.getVcardManager() != null) {
                vcard = mCoreService.getVcardManager().getVcardFromDB(jid);
            }
        } catch (RemoteException e) {
            JeLog.e(TAG, "vcard: " + e);
        }
        // A contact missing from the local database is returned with just its jid and the
        // displayed name.
        if (vcard == null) {
            vcard = new Vcard(jid);
            vcard.setNickName(name);
        }
        Intent data = new Intent();
        // The caller reads the picked card under the key "contact".
        data.putExtra("contact", vcard);
        setResult(RESULT_OK, data);
        finish();
    }

    private void forwardTo(String jid) {
        // With any type other than offline files, an empty or null file list, or no service, the
        // activity closes without sending anything or showing a toast.
        if (mForwardType != FORWARD_TYPE_OFFLINE_FILE || mOfflineFiles == null || mOfflineFiles.isEmpty()
                || mCoreService == null) {
            finish();
            return;
        }
        boolean sent = false;
        try {
            ISessionManager sessionManager = mCoreService.getSessionManager();
            for (OfflineFile file : mOfflineFiles) {
                // Each file becomes its own message. A missing download address becomes "", and
                // trim removes the leftover whitespace.
                String body = getString(R.string.forward_file, file.getFileName(),
                        TextUtils.isEmpty(file.getDownloadUrl()) ? "" : file.getDownloadUrl());
                sessionManager.sendMessage(jid, body.trim());
                sent = true;
            }
        } catch (RemoteException e) {
            JeLog.e(TAG, "forward: " + e);
            // A RemoteException partway through sets the result to failed. For example, with three
            // files and an error on the second, the first is already sent but the toast still says
            // failed.
            sent = false;
        }
        // The toast is shown and the activity closes whether or not the sends succeeded.
        Toast.makeText(this, sent ? R.string.forward_done : R.string.forward_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            // The list is not added if the user has already left before the connection arrived.
            if (!isFinishing()) {
                initViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // returnContact and forwardTo both check for null before using the service.
            mCoreService = null;
        }
    }
}
