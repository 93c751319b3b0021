/*
 * Startup screen that only redirects the user. If the core service is already running, onCreate
 * binds to it and the connection callback asks over its AIDL interface whether it has started: yes
 * leads to the main screen, no leads to gotoLogin. If the service is not running or binding fails,
 * gotoLogin picks the target straight from shared preferences. Each path starts one activity and
 * finishes this one, and onDestroy releases the binding if one was made.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountLoginConnectActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * 启动页：决定从哪里开始。
 * 后台服务已在运行且已登录 -> 主界面；首次运行 -> 向导页；保存了帐号密码且未注销 -> 自动登录；
 * 其余 -> 登录页。
 */
public class WelcomeActivity extends JeActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Explicit component intent for the core service, built once in the static block and shared by
     * every instance.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Holds bindService's result so onDestroy unbinds only a connection that was actually
     * established.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (JeApplication.isCoreServiceRunning(this)) {
            // 服务在运行：问它是否已登录
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
            // A failed bind produces no callback, so navigation must happen here or nothing would
            // leave this screen.
            if (!mBinded) {
                gotoLogin();
            }
        } else {
            gotoLogin();
        }
    }

    /**
     * Left empty because this screen shows no views of its own.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected void initActionBar() {
    }

    /**
     * 没有已登录的服务时的去向。
     */
    private void gotoLogin() {
        Intent intent;
        String username = SharePrefUtils.getUsername(this);
        String password = SharePrefUtils.getPassword(this);
        // Checks run in order, so the wizard flag beats saved credentials; a logged-out user with
        // a saved password still lands on the login page.
        if (SharePrefUtils.getWizardFlag(this)) {
            // 首次运行，向导页（首次登录成功后清除标记）
            intent = new Intent(this, SinglePicWizardActivity.class);
        } else if (!SharePrefUtils.getLogoutFlag(this) && !SharePrefUtils.getStayAtLoginPage(this)
                && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // 保存的是服务器返回的用户名，直接登录
            intent = AccountLoginConnectActivity.createIntent(this, username, password, null, false, true);
        } else {
            intent = new Intent(this, AccountDirectLoginActivity.class);
        }
        JeLog.d(TAG, "gotoLogin: " + intent.getComponent().getClassName());
        startActivity(intent);
        // Finishing keeps Back from returning to this redirect screen.
        finish();
    }

    private void gotoMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICoreService coreService = ICoreService.Stub.asInterface(service);
            boolean started = false;
            try {
                // A null interface or a RemoteException leaves started false, which routes the
                // user to login.
                started = coreService != null && coreService.isStarted();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The callback can arrive after finishing has begun, so returning here avoids
            // launching a second screen.
            if (isFinishing()) {
                return;
            }
            if (started) {
                gotoMain();
            } else {
                gotoLogin();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }
}
