/*
 * onCreate first checks that the core service is running and otherwise redirects to the welcome
 * screen. It then builds the views with Save disabled and binds. On connection, initOnService
 * loads the user's own card into the two fields and enables Save. A Save tap validates the name,
 * writes both fields into mVcard, disables the button and runs SaveTask off the main thread.
 * onPostExecute either finishes with RESULT_OK or re-enables Save and shows the network error.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.Toast;

/**
 * 编辑我的资料：姓名和个性签名，取自本地的自己的名片，保存经 IVcardManager.saveMyVcard 发到服务器；
 * 保存成功返回 RESULT_OK（名片页据此重新加载）。
 */
public class EditMyProfileActivity extends JeActivity {
    private static final String TAG = EditMyProfileActivity.class.getSimpleName();

    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    private ICoreService mCoreService;
    private boolean mBinded = false;

    private Vcard mVcard;

    private EditText mNickNameEdit;
    private EditText mSignatureEdit;
    private Button mSaveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no views exist and no binding is made. mBinded
        // stays false, so onDestroy does not unbind.
        if (!JeApplication.isCoreServiceRunning(this)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_my_profile);
        initActionBar();
        initViews();
        setListeners();
        // Binding comes after initViews because the connection callback writes into the edit
        // fields.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.edit_profile);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mNickNameEdit = getViewById(R.id.input_nickname);
        mSignatureEdit = getViewById(R.id.input_signature);
        mSaveBtn = getViewById(R.id.btn_save);
        // Save stays disabled until a card is loaded, so onClick never runs with mVcard null.
        mSaveBtn.setEnabled(false);
    }

    @Override
    protected void setListeners() {
        mSaveBtn.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
        try {
            // Looks up the user's own card by the bare jid. If the local database has none, a new
            // Vcard holding only the jid is used so saving still works.
            String jid = mCoreService.getXmppConnection().getBareXmppUser();
            mVcard = mCoreService.getVcardManager().getVcardFromDB(jid);
            if (mVcard == null) {
                mVcard = new Vcard(jid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // After a RemoteException the fields stay empty and Save stays disabled.
            return;
        }
        mNickNameEdit.setText(mVcard.getNickName());
        mSignatureEdit.setText(mVcard.getSignatrue());
        mSaveBtn.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            // The name is trimmed before the check. For example, "  " counts as empty and only
            // shows the "cannot be empty" toast.
            String nickName = mNickNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(nickName)) {
                Toast.makeText(this, getString(R.string.name) + getString(R.string.cannot_be_empty),
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // mVcard is changed in place before sending, so after a failed save the edited values
            // stay in it and are re-sent on the next tap.
            mVcard.setNickName(nickName);
            mVcard.setSignatrue(mSignatureEdit.getText().toString().trim());
            // Disabled until SaveTask reports back, which blocks a second submit while one is
            // running.
            mSaveBtn.setEnabled(false);
            new SaveTask().execute(mVcard);
        }
    }

    private class SaveTask extends AsyncTask<Vcard, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Vcard... params) {
            try {
                // Runs on the AsyncTask worker thread with the card passed to execute. A
                // RemoteException counts as a failed save.
                return mCoreService.getVcardManager().saveMyVcard(params[0]);
            } catch (RemoteException e) {
                JeLog.e(TAG, "saveMyVcard failed: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Skips all UI work once the activity is closing.
            if (isFinishing()) {
                return;
            }
            // Both a null and a false result take the failure path.
            if (ok != null && ok) {
                setResult(RESULT_OK);
                finish();
            } else {
                mSaveBtn.setEnabled(true);
                Toast.makeText(EditMyProfileActivity.this, R.string.network_wrong,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if bindService succeeded; the early-return path in onCreate never binds.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }
}
