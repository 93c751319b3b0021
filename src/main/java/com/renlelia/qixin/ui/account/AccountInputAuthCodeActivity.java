/*
 * Runs the auth code step for registration or password change. onCreate reads the account, send
 * mode and type from the intent, builds the views of AuthCodeActivity plus a name field, and asks
 * the server for a code right away. The resend button repeats that request through
 * mApplyCodeListener. Submit checks the code, the name (registration only) and the password, then
 * calls requestUserRegister or requestModifyPwd with mSubmitListener. On success SubmitListener
 * passes the account and the password just typed to AccountLoginConnectActivity; on failure the
 * base class enables submit again and shows the server's message.
 */
package com.renlelia.qixin.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * 输入验证码页。注册（type "userRegister"）：验证码 + 姓名 + 密码 -> org.user.register；
 * 找回密码（type "modifyPwd"）：验证码 + 新密码 -> utils.client.modifyPwd。成功后用新密码登录。
 * extras: account, send_mode ("byPhone"/"byEmail"), type, nickName, title。
 */
public class AccountInputAuthCodeActivity extends AuthCodeActivity {
    private static final String TAG = AccountInputAuthCodeActivity.class.getSimpleName();

    /**
     * The type value that selects registration; any other type from the intent is handled as a
     * password change (modifyPwd request, new-password hint, hidden name field).
     */
    private static final String TYPE_REGISTER = "userRegister";

    private String mAccount = "";
    private String mSendMode = "byPhone";
    private String mType = TYPE_REGISTER;
    private String mNickName = "";

    private EditText mNameEdit;

    private final JSONRPCCaller.OnRPCJsonRequestListener mSubmitListener = new SubmitListener();

    /**
     * Set in submit before the request and read by SubmitListener on success, so the login uses
     * the same password the server just took.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_input_auth_code);

        // A missing extra keeps the field default: account becomes "", send mode stays "byPhone"
        // and type stays registration; nickName and title may stay null, and initViews and
        // initActionBar test them for empty.
        mAccount = getIntent().getStringExtra("account");
        if (mAccount == null) {
            mAccount = "";
        }
        if (getIntent().getStringExtra("send_mode") != null) {
            mSendMode = getIntent().getStringExtra("send_mode");
        }
        if (getIntent().getStringExtra("type") != null) {
            mType = getIntent().getStringExtra("type");
        }
        mNickName = getIntent().getStringExtra("nickName");
        mTitle = getIntent().getStringExtra("title");

        // Order matters: mTitle and mType must be set before initActionBar and initViews read
        // them, and the buttons must exist before setListeners and requestAuthCode use them.
        initActionBar();
        initViews();
        setListeners();

        // The first code is requested as soon as the screen opens, without a press on resend.
        requestAuthCode();
    }

    @Override
    protected int defaultTitle() {
        return R.string.title_register;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mNameEdit = getViewById(R.id.input_name);

        // Any send mode other than "byEmail" gets the phone wording; the account is filled into
        // the text.
        mTipText.setText(getString("byEmail".equals(mSendMode) ? R.string.auth_code_sent_mail
                : R.string.auth_code_sent_phone, mAccount));
        if (isRegister()) {
            mNameEdit.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mNickName)) {
                mNameEdit.setText(mNickName);
            }
            mPasswdEdit.setHint(R.string.password);
        } else {
            mNameEdit.setVisibility(View.GONE);
            mPasswdEdit.setHint(R.string.new_password);
        }
    }

    private boolean isRegister() {
        return TYPE_REGISTER.equals(mType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_resend:
                requestAuthCode();
                break;
            case R.id.btn_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void requestAuthCode() {
        JeLog.d(TAG, "requestAuthCode, type: " + mType + ", sendMode: " + mSendMode);
        // Stays disabled until ApplyCodeListener gets an answer, success or failure, so a second
        // request cannot start while one is pending.
        mResendBtn.setEnabled(false);
        JSONRPCCallerAux.getRPCCaller(getApplicationContext(), mApplyCodeListener)
                .requestAuthCodeByAuthKey(mAccount, mType, mSendMode, null);
    }

    private void submit() {
        String authCode = mAuthCodeEdit.getText().toString().trim();
        String name = mNameEdit.getText().toString().trim();
        // Unlike the code and the name, the password is not trimmed, so leading and trailing
        // spaces stay part of it.
        mPassword = mPasswdEdit.getText().toString();
        // Checks run in the order code, name, password; the first empty one shows its toast and
        // stops. For a password change the name check is skipped.
        if (TextUtils.isEmpty(authCode)) {
            showToast(getString(R.string.auth_code) + getString(R.string.cannot_be_empty));
            return;
        }
        if (isRegister() && TextUtils.isEmpty(name)) {
            showToast(getString(R.string.name) + getString(R.string.cannot_be_empty));
            return;
        }
        if (TextUtils.isEmpty(mPassword)) {
            showToast(getString(R.string.password) + getString(R.string.cannot_be_empty));
            return;
        }
        Utils.hideKeyBoard(this);
        // Stays disabled on success, since the screen moves on to login; onSubmitFailed enables it
        // again.
        mSubmitBtn.setEnabled(false);
        JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(getApplicationContext(), mSubmitListener);
        if (isRegister()) {
            caller.requestUserRegister(mAccount, authCode, name, mPassword);
        } else {
            caller.requestModifyPwd(mAccount, authCode, mPassword);
        }
    }

    private class SubmitListener implements JSONRPCCaller.OnRPCJsonRequestListener {

        @Override
        public void onRequestSuccess(String result) {
            JeLog.d(TAG, "submit success: " + result);
            // The switch to the login screen is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 用刚设置的密码登录
                    ActivityUtils.skip2Activity(AccountInputAuthCodeActivity.this,
                            AccountLoginConnectActivity.createIntent(AccountInputAuthCodeActivity.this,
                                    mAccount, mPassword));
                }
            });
        }

        @Override
        public void onRequestFailed(final JeJSONRPCException ex) {
            JeLog.e(TAG, "submit failed: " + ex.getMessage());
            onSubmitFailed(ex);
        }
    }
}
