/*
 * Runs the last step of signing in behind a full-screen "connecting" dialog and then opens the
 * main screen, or returns to the login screen with a reason. onCreate first asks for the server
 * address. An auto-login goes straight to doLogin. Any other login first calls the preLogin RPC,
 * which returns the account id, its status and version data. login checks the status, and doLogin
 * binds the core service, whose connection callback starts LoginTask; onPostExecute then picks the
 * next screen. The failed-login counter in SharePrefUtils is raised on the failure paths and set
 * back to zero on success; once it reaches five, the reset-password web page opens.
 */
package com.renlelia.qixin.ui.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.ForgetPsdWebViewActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ModifyPasswordActivity;
import com.renlelia.qixin.ui.RecommendFriendActivity;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全屏loading，然后跳入Main界面
 */
public class AccountLoginConnectActivity extends JeActivity {
    private final String TAG = AccountLoginConnectActivity.class.getSimpleName();

    /**
     * One explicit intent, shared by bindService in doLogin, startService after a successful login
     * and unbindService, so every call reaches the same component. The static block fills in its
     * component name once, when the class loads.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    /**
     * The same connection object must be passed to bindService and to unbindService, so it is
     * created once, per instance.
     */
    private final ServiceConnection mServConn = new MyServiceConnection();
    private ICoreService mCoreService;
    public IXmppConnection mXmppConnection;
    private ContextMenuDialog mDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the task started in onServiceConnected; the activity keeps it only as a reference.
     */
    private AsyncTask<ICoreService, Integer, Integer> mLoginTask;
    /**
     * Becomes true only when bindService succeeds. It guards both unbind sites (auth failure and
     * onDestroy), so the service is unbound at most once.
     */
    private boolean mBinded = false;

    /**
     * These defaults are replaced in onCreate by getStringExtra, which gives null when
     * createIntent skipped an empty value, so later code tests them with TextUtils.isEmpty rather
     * than equals("").
     */
    private String mAccount = "";
    private String mPassword = "";
    private final static String ARG_ACCOUNT = "account";
    private final static String ARG_PASSWORD = "password";

    private String mAvatarPath = "";
    private final static String ARG_AVATARPATH = "avatarPath";

    private boolean mAutoLogin = false;
    private final static String ARG_AUTOLOGIN = "AutoLoginByUserId";

    private boolean isRecomend = false;
    private final static String ARG_ISRECOMEND = "isRecomend";

    /**
     * Short form for a plain login: no avatar, no recommend page and no auto-login, so the
     * preLogin RPC and the status check always run.
     */
    public static Intent createIntent(Context aty, String account, String password) {
        return createIntent(aty, account, password, null, false, false);
    }

    /**
     * Empty or null strings are left out of the extras instead of being stored as empty, so
     * onCreate reads null for them. Both booleans are always written, so their false defaults only
     * apply to intents built elsewhere.
     */
    public static Intent createIntent(Context aty, String account, String password, String avatarPath, boolean isRecomend, boolean isAutoLogin) {
        Intent intent = new Intent(aty, AccountLoginConnectActivity.class);
        if (!TextUtils.isEmpty(account)) {
            intent.putExtra(ARG_ACCOUNT, account);
        }
        if (!TextUtils.isEmpty(password)) {
            intent.putExtra(ARG_PASSWORD, password);
        }
        if (!TextUtils.isEmpty(avatarPath)) {
            intent.putExtra(ARG_AVATARPATH, avatarPath);
        }
        intent.putExtra(ARG_ISRECOMEND, isRecomend);
        intent.putExtra(ARG_AUTOLOGIN, isAutoLogin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);

        // Read before the server-address request starts, because its callbacks use these fields.
        mAccount = getIntent().getStringExtra(ARG_ACCOUNT);
        mPassword = getIntent().getStringExtra(ARG_PASSWORD);
        mAvatarPath = getIntent().getStringExtra(ARG_AVATARPATH);
        isRecomend = getIntent().getBooleanExtra(ARG_ISRECOMEND, false);
        mAutoLogin = getIntent().getBooleanExtra(ARG_AUTOLOGIN, false);

        // Built and shown at once, so the screen is covered during the whole sign-in; it can't be
        // cancelled, so only a screen change or onDestroy removes it.
        mProgressDialog = buildFullScreenDialog();
        ((TextView) mProgressDialog.findViewById(R.id.message)).setText(getResources()
                .getString(R.string.connecting));

        // Every login path waits for this request. On success, auto-login skips the preLogin RPC
        // and the account-status check and binds the service with the account and password from
        // the intent. Otherwise requireUserName starts the RPC chain.
        JeApplication.mServerAddr.request(getApplicationContext(), new ServerAddr.ResponseListener() {

            @Override
            public void onSussess() {
                JeLog.i(TAG, "ResponseListener.onSussess, mAutoLogin: " + mAutoLogin);
                if (mAutoLogin) {
                    doLogin(mAccount, mPassword);
                } else {
                    requireUserName();
                }
            }

            @Override
            public void onFailure(JeJSONRPCException e) {
                JeLog.e(TAG, "ResponseListener.onFailure, Msg: " + e.getMessage());
                // A failed address lookup ends this screen; goBacktoLogin finishes the activity
                // after opening the login page with a generic error reason.
                goBacktoLogin(getResources().getString(R.string.login_error));
            }
        });
    }

    /**
     * 创建全屏Dialog
     */
    ProgressDialog buildFullScreenDialog() {
        // show() runs before setContentView because a ProgressDialog installs its own layout when
        // it is first shown; setting the custom layout afterwards keeps it. The window size is
        // then set to the display's pixel size so the dialog covers the screen.
        ProgressDialog dialog = new ProgressDialog(this, R.style.commonDialog);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.login_progress);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = metrics.widthPixels;// 这里设置成屏幕宽
        params.height = metrics.heightPixels;// 这里设置成屏幕的高
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    // 以下为rpc数据交互 begin
    private void requireUserName() {
        // Sends the typed account and the app's version name; the reply goes to
        // RPCPreLoginListener, which may show an update dialog before going on to login.
        JeLog.i(TAG, "requireUserName");
        RPCPreLoginListener requesterListener = new RPCPreLoginListener();
        JSONRPCCallerAux.getRPCCaller(getApplicationContext(), requesterListener)
                .preLogin(mAccount, VersionUtils.getAppVersionName(this));

    }

    /**
     * Handles the fallback account lookup used when the server has no preLogin method. It returns
     * the same username and status fields but has no version data, so it goes straight to login.
     */
    private class RPCUserNameRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener {

        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                JSONObject jResult = new JSONObject(jsonString);
                String userId = jResult.getString("username");
                String status = jResult.getString("status");
                Log.d(TAG, "username:[" + userId + "], status:[" + status + "]");
                // The password always comes from the intent, while the account id is the server's
                // username, which is what doLogin then saves and uses.
                login(userId, mPassword, status);

            } catch (JSONException e) {
                e.printStackTrace();
                JeLog.e(TAG, "Request UserName success, but return value is not correct.");
                goBacktoLogin(getResources().getString(R.string.login_error));
            }
        }

        @Override
        public void onRequestFailed(final JeJSONRPCException e) {
            JeLog.e(TAG, e.getErrorCode() + ": " + e.getMessage());

            // Connectivity is checked first, so with no network the user only sees the network
            // settings dialog, whatever the error code.
            if (!ConnectivityUtil.isConnected(AccountLoginConnectActivity.this)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        DialogUtils.showNetworkCfgDialog(AccountLoginConnectActivity.this);
                    }
                });
            } else if (e.getErrorCode() == 605) {
                // For this error code the exception message is itself JSON; its "message" field
                // becomes the reason shown on the login page. If it does not parse, a generic
                // error is shown.
                try {
                    final String message = new JSONObject(e.getMessage()).getString("message");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            goBacktoLogin(message);
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    goBacktoLogin(getResources().getString(R.string.login_error));
                }
            } else {

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // Any other failure counts as a failed login. Example: a stored count of 4
                        // is saved as 5, and 5 ≥ 5 opens the reset-password page from the
                        // "client.resetPwd.url" config; a stored count of 2 becomes 3 and returns
                        // to login.
                        int cnt = SharePrefUtils.getLoginFailTimes(AccountLoginConnectActivity.this);
                        SharePrefUtils.saveLoginFailTimes(AccountLoginConnectActivity.this,
                                cnt + 1);
                        if (cnt + 1 >= 5) { // 超过5次提示修改密码
                            Intent urlIntent = new Intent(AccountLoginConnectActivity.this, ForgetPsdWebViewActivity.class);
                            urlIntent.putExtra("url", SharePrefUtils.getGeneralConfig(getApplicationContext(), "client.resetPwd.url"));
                            urlIntent.putExtra("with_share", false);
                            ActivityUtils.skip2Activity(AccountLoginConnectActivity.this, urlIntent);

                        } else {
                            goBacktoLogin(getResources().getString(R.string.login_error));
                        }
                    }
                });
            }
        }

    }

    /**
     * Handles the preLogin reply. It keeps the update fields as members so the update dialog's
     * click listener, which runs later, can read the same values.
     */
    private class RPCPreLoginListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        private String mDownloadUrl;
        private String mUpdateType;
        private String mVersionCode;
        private Dialog mVersionUpdateDialog;

        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                JSONObject jResult = new JSONObject(jsonString);
                // These two keys are required: if either is missing, the outer catch sends the
                // user back to login. The version block below is optional.
                final String userId = jResult.getString("username");
                final String status = jResult.getString("status");
                JeLog.d(TAG, "RPCPreLoginListener.onRequestSuccess, username:[" + userId + "], status:[" + status + "]");

                // List of version log
                List<String> logItems = new ArrayList<String>();
                try {
                    // getString and getJSONObject throw when a key is missing, so one missing key
                    // among installation, version, downloadURL, extControl or versionLog sends
                    // control to the catch below. That catch logs it as an older server and logs
                    // in without any update check.
                    JSONObject installation = jResult.getJSONObject("installation");
                    mVersionCode = installation.getString("version");
                    mDownloadUrl = installation.getString("downloadURL");
                    mUpdateType = installation.getString("extControl");
                    JSONArray jItems = installation.getJSONArray("versionLog");
                    for (int i = 0; i < jItems.length(); i++) {
                        if (!TextUtils.isEmpty(jItems.getString(i))) {
                            logItems.add(jItems.getString(i));
                        }
                    }

                    // Empty version data is only logged; the values are still passed on to
                    // VersionUtils.needUpgrade below.
                    if (TextUtils.isEmpty(mVersionCode) || TextUtils.isEmpty(mDownloadUrl)) {
                        JeLog.v(TAG, "Check Version Url is null! "
                                + "Maybe Eim Server has no apk file.");
                    }

                    // An empty extControl is replaced by "default", so later equals("force")
                    // checks never run on an empty string.
                    if (TextUtils.isEmpty(mUpdateType)) { // set default
                        mUpdateType = "default";
                    }

                    Log.d(TAG, "version: " + mVersionCode);
                    Log.d(TAG, "download url: " + mDownloadUrl);
                    Log.d(TAG, "type: " + mUpdateType);
                    for (int i = 0; i < logItems.size(); i++) {
                        String log = logItems.get(i);
                        Log.d(TAG, log);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    JeLog.e(TAG, "server not support preLogin, continue login");
                    // The return skips the upgrade check, because mVersionCode may be unset when
                    // parsing failed partway.
                    login(userId, mPassword, status);
                    return;
                }

                // When an upgrade is needed, the new version is recorded in preferences so other
                // screens can show it, whether or not the dialog appears now.
                if (VersionUtils.needUpgrade(AccountLoginConnectActivity.this, mVersionCode)) {
                    SharePrefUtils.setHasNewVersion(getApplicationContext(), true);
                    SharePrefUtils.setNewVersion(getApplicationContext(), mVersionCode);

                    // The dialog is skipped only when the user has already delayed this exact
                    // version and the update is not forced. Example: delayed version V, server
                    // version V, type "default" → login goes on at once. Delayed V, server W →
                    // dialog. Type "force" → dialog every time.
                    String delayedVersion = SharePrefUtils
                            .getDelayedVersion(getApplicationContext());
                    if (TextUtils.isEmpty(delayedVersion) || !delayedVersion.equals(mVersionCode)
                            || mUpdateType.equals("force")) {
                        final Version ver = new Version(mVersionCode, mDownloadUrl, mUpdateType,
                                logItems);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(
                                        AccountLoginConnectActivity.this, ver, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // A forced update closes this screen and does not
                                                // log in; any other type records this version as
                                                // delayed, so the dialog is not shown again for it,
                                                // and then continues the login.
                                                if (mUpdateType.equals("force")) {
                                                    mVersionUpdateDialog.dismiss();
                                                    finish();

                                                } else {
                                                    SharePrefUtils.setDelayedVersion(
                                                            AccountLoginConnectActivity.this,
                                                            mVersionCode);
                                                    mVersionUpdateDialog.dismiss();
                                                    login(userId, mPassword, status);
                                                }
                                            }
                                        });
                            }
                        });

                    } else {
                        login(userId, mPassword, status);
                    }
                } else {
                    // No upgrade needed: the flag and the delayed version are cleared, so a later
                    // new version will prompt again.
                    SharePrefUtils.setHasNewVersion(AccountLoginConnectActivity.this, false);
                    SharePrefUtils.setDelayedVersion(getApplicationContext(), "");
                    login(userId, mPassword, status);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                JeLog.e(TAG, "Request UserName success, but return value is not correct.");
                goBacktoLogin(getResources().getString(R.string.login_error));
            }
        }

        @Override
        public void onRequestFailed(final JeJSONRPCException e) {
            JeLog.e(TAG, "RPCPreLoginListener.onRequestFailed, msg: " + e.getMessage());

            // Same order as the fallback listener: no network shows the network settings dialog
            // and skips all other handling.
            if (!ConnectivityUtil.isConnected(AccountLoginConnectActivity.this)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        DialogUtils.showNetworkCfgDialog(AccountLoginConnectActivity.this);
                    }
                });
            } else if (e.getErrorCode() == -32601) { // 找不到该方法
                // -32601 is the JSON-RPC "method not found" code. The server lacks preLogin, so
                // the older account lookup is called with the same account and its reply goes to
                // RPCUserNameRequesterListener.
                JSONRPCCallerAux.getRPCCaller(getApplicationContext(), new RPCUserNameRequesterListener())
                        .requestEIMAccount(mAccount);
            } else {
                // The counter is read and saved here on the calling thread; only the screen change
                // is posted. With a stored 4 the saved value is 5 and the reset page opens;
                // otherwise the server's message is shown.
                int cnt = SharePrefUtils.getLoginFailTimes(AccountLoginConnectActivity.this);
                SharePrefUtils.saveLoginFailTimes(AccountLoginConnectActivity.this, cnt + 1);
                if (cnt + 1 >= 5) { // 超过5次提示修改密码
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Intent urlIntent = new Intent(AccountLoginConnectActivity.this, ForgetPsdWebViewActivity.class);
                            urlIntent.putExtra("url", SharePrefUtils.getGeneralConfig(getApplicationContext(), "client.resetPwd.url"));
                            urlIntent.putExtra("with_share", false);
                            ActivityUtils.skip2Activity(AccountLoginConnectActivity.this, urlIntent);
                        }
                    });
                } else {

                    try {
                        // The exception message is parsed as JSON for its "message" field. If that
                        // fails, the catch falls back to the generic login error.
                        String message = new JSONObject(e.getMessage()).getString("message");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        });
                        // goBacktoLogin runs straight away on this thread, while the dialog
                        // dismissal is posted to the main looper to run later.
                        goBacktoLogin(message);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        goBacktoLogin(getResources().getString(R.string.login_error));
                    }
                }
            }
        }

    }

    // 以上为rpc数据交互函数 end

    @Override
    protected void initActionBar() {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void initOnService() {
    }

    /**
     * Binding is the step that starts the login work: the task is created only once the service
     * interface is available.
     */
    private final class MyServiceConnection implements ServiceConnection {

        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If fetching the connection throws, mXmppConnection stays unset while the task still
            // runs; onPostExecute later reads it on success.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                mXmppConnection = mCoreService.getXmppConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The task gets the service interface as its only parameter; LoginAsyncTask's
            // doInBackground does the actual connection.
            mLoginTask = new LoginTask(AccountLoginConnectActivity.this);
            mLoginTask.execute(mCoreService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Stores the credentials before binding, so the service can read them when it connects. The
     * wizard flag is cleared after the first login attempt.
     */
    private void doLogin(String account, String password) {
        SharePrefUtils.saveUserToPreference(getApplicationContext(), account);
        SharePrefUtils.savePswdToPreference(getApplicationContext(), password);

        if (SharePrefUtils.getWizardFlag(getApplicationContext())) {
            // 首次登录后清除向导标记
            SharePrefUtils.saveWizardFlagPreferece(getApplicationContext(), false);
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The return value is kept so
        // that only a successful bind is later unbound.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);

    }

    /**
     * Adds two things to the shared login task: an avatar upload after a successful login, and the
     * reactions on this screen to progress and result codes.
     */
    protected class LoginTask extends LoginAsyncTask {

        public LoginTask(Context context) {
            super(context);
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
            }
        }

        @Override
        protected Integer doInBackground(ICoreService... params) {
            // The base class does the login and returns a result code. The extra work below runs
            // only when that code is RESULT_SUCCESS, and it still runs on the background thread.
            int result = super.doInBackground(params);

            if (result == RESULT_SUCCESS) {
                // Only when an avatar path was passed in the intent. After upload, the user's own
                // vCards are requested at once, so the new avatar is in place before the next
                // screen.
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    IVcardManager mVcardManager = null;
                    try {
                        mVcardManager = mCoreService.getVcardManager();

                        String upLoadPath = mVcardManager.upLoadAvatar(mAvatarPath);
                        JeLog.d(TAG, "upLoadAvatar called with: upLoadPath = [" + upLoadPath
                                + "]");

                        // 上传头像后，立刻拉取自己的vCard信息
                        mCoreService.getVcardManager().getVcards(
                                new JeMap(mCoreService.getXmppConnection().getBareXmppUser(), "0"), true);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress codes only show feedback while the full-screen dialog is still up; after it
            // is dismissed, updates are ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                switch (values[0]) {
                    case PROGRESS_CONNECT_ERROR:
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.connect_error,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;

                    case PROGRESS_PASSWORD_INCORRECT:
                        Toast passwordToast = Toast.makeText(getApplicationContext(), R.string.phone_or_password_incorrect,
                                Toast.LENGTH_SHORT);
                        passwordToast.setGravity(Gravity.CENTER, 0, 0);
                        passwordToast.show();
                        break;

                    case PROGRESS_SDCARD_UNMOUNTED:
                        Toast sdcardToast = Toast.makeText(getApplicationContext(), R.string.sdcard_unmouted,
                                Toast.LENGTH_SHORT);
                        sdcardToast.setGravity(Gravity.CENTER, 0, 0);
                        sdcardToast.show();
                        break;
                    case PROGRESS_CONTACTS_FAILED:
                        Toast contactsToast = Toast.makeText(getApplicationContext(),
                                R.string.get_contacts_fail, Toast.LENGTH_SHORT);
                        contactsToast.setGravity(Gravity.CENTER, 0, 0);
                        contactsToast.show();
                        break;
                    case PROGRESS_NTXINFO_FAILED:
                        Toast ntxInfoToast = Toast.makeText(getApplicationContext(),
                                R.string.get_ntxinfo_fail, Toast.LENGTH_SHORT);
                        ntxInfoToast.setGravity(Gravity.CENTER, 0, 0);
                        ntxInfoToast.show();
                        break;

                    // On success, the dialog text changes instead of showing a toast, because
                    // onPostExecute then leaves this screen.
                    case PROGRESS_LOGIN_SUCCESS:
                        TextView tv = (TextView) mProgressDialog.findViewById(R.id.message);
                        tv.setText(getResources().getString(R.string.login_success));
                        break;

                    case PROGRESS_LOGIN_ERROR:
                        Toast loginErrorToast = Toast.makeText(getApplicationContext(), R.string.login_error,
                                Toast.LENGTH_SHORT);
                        loginErrorToast.setGravity(Gravity.CENTER, 0, 0);
                        loginErrorToast.show();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == RESULT_SUCCESS) {
                // 登录成功
                try {
                    // The connected user id is saved and the failure counter goes back to zero, so
                    // a later failure starts counting from 1.
                    SharePrefUtils.saveXMPPUserToPreference(getApplicationContext(),
                            mXmppConnection.getXmppUser());
                    SharePrefUtils.saveLoginFailTimes(getApplicationContext(), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Starting the service as well as binding keeps it running after onDestroy unbinds
                // this activity.
                startService(CORE_SERVICE_INTENT);

                //登录成功跳转
                gotoMain();

            } else if (result == RESULT_AUTH_FAILED) {
                // 登录失败
                if (mBinded) {
                    unbindService(mServConn);
                    mBinded = false;
                }

                // Only authentication failures raise the counter here; other result codes fall
                // through without changing screens. Example: stored 4 → saved 5 → reset-password
                // page; stored 0 → 1 → back to login with the wrong-password text.
                int cnt = SharePrefUtils.getLoginFailTimes(AccountLoginConnectActivity.this);
                SharePrefUtils.saveLoginFailTimes(AccountLoginConnectActivity.this, cnt + 1);
                if (cnt + 1 >= 5) {
                    Intent urlIntent = new Intent(AccountLoginConnectActivity.this, ForgetPsdWebViewActivity.class);
                    urlIntent.putExtra("url", SharePrefUtils.getGeneralConfig(getApplicationContext(), "client.resetPwd.url"));
                    urlIntent.putExtra("with_share", false);
                    ActivityUtils.skip2Activity(AccountLoginConnectActivity.this, urlIntent);

                } else {
                    goBacktoLogin(getResources().getString(R.string.phone_or_password_incorrect));
                }
            } else if (result == RESULT_MODIFY_PASSWORD) {
                // 要修改密码
                startService(CORE_SERVICE_INTENT);
                // The service is started and kept bound, and the user is sent to change the
                // password, without going to the main screen.
                Intent intent = new Intent(AccountLoginConnectActivity.this,
                        ModifyPasswordActivity.class);
                intent.putExtra("title",
                        getResources().getString(R.string.modify_password));
                ActivityUtils.skip2Activity(AccountLoginConnectActivity.this, intent);
            }
        }
    }

    private void showServerCfgDialog() {
        String[] str = {getResources().getString(R.string.setting_servers)};
        String dialogTitle = getResources().getString(R.string.server_connect_fail);
        // A menu with one item, so position 0 is the only choice; it opens the server settings
        // screen.
        mDialog = new ContextMenuDialog(this, dialogTitle, str, 1);
        mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

            @Override
            public void clickItem(int pos, int id) {
                switch (pos) {
                    case 0:
                        Intent intent = new Intent(AccountLoginConnectActivity.this,
                                ServerSettingActivity.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * 账号状态正常则继续登录，否则返回登录页并提示原因
     *
     * @param account
     * @param pswd
     * @param status
     */
    private void login(String account, String pswd, String status) {
        // A null or empty account or status counts as an error. Only "normal" goes on to doLogin;
        // the three known blocked states each show their own text, and any other value shows the
        // generic error.
        if ((!TextUtils.isEmpty(account)) && (!TextUtils.isEmpty(status))) {
            if (status.equals("normal")) { // 正常
                // The typed account is saved as the display name, while doLogin saves the
                // server-returned account id as the user.
                SharePrefUtils.saveShowNameToPreference(this, mAccount);
                doLogin(account, pswd);

            } else if (status.equals("dimission")) { // 离职
                goBacktoLogin(getResources().getString(R.string.acc_dimission));
            } else if (status.equals("inactive")) { // 未激活
                goBacktoLogin(getResources().getString(R.string.acc_inactive));
            } else if (status.equals("lock")) { // 已锁定
                goBacktoLogin(getResources().getString(R.string.acc_locked));
            } else {
                goBacktoLogin(getResources().getString(R.string.login_error));
            }
        } else {
            goBacktoLogin(getResources().getString(R.string.login_error));
        }
    }

    void gotoMain() {
        // Clears the logout and stay-at-login flags so the app no longer treats the user as signed
        // out.
        SharePrefUtils.saveLogoutFlagPreferece(this, false);
        SharePrefUtils.saveStayAtLoginPage(this, false);

        // A new user who asked for recommendations goes to the recommend-friends screen with the
        // account; others go to the main screen. Both get the avatar path if there is one.
        if (isRecomend) {
            Intent intent = new Intent(this,
                    RecommendFriendActivity.class);
            if (!TextUtils.isEmpty(mAvatarPath)) {
                intent.putExtra(ARG_AVATARPATH, mAvatarPath);
            }
            intent.putExtra(ARG_ACCOUNT, mAccount);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            if (!TextUtils.isEmpty(mAvatarPath)) {
                intent.putExtra(ARG_AVATARPATH, mAvatarPath);
            }
            startActivity(intent);
        }

        finish();
    }

    private void goBacktoLogin(String reason) {
        Intent intent;
        // With the two fixed strings as written, the comparison is false, so this always opens the
        // direct-login screen with the reason as the "reason" extra.
        if ("woqi".equalsIgnoreCase("gzb") && SharePrefUtils.IsNewInstalled(this)) {
            intent = new Intent(this, AccountInputPhoneActivity.class);
        } else {
            intent = new Intent(this, AccountDirectLoginActivity.class);
        }
        intent.putExtra("reason", reason);
        startActivity(intent);
        // finish removes this screen, so back from the login page does not return to the loading
        // view.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only a bind that succeeded and is still held; an auth failure may already have
        // unbound it and reset the flag.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        // The dialog belongs to this activity's window, so it is closed here if any path left it
        // showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
