/*
 * Extends the auth-code screen, whose inherited fields (tip text, code and password edits, resend
 * and submit buttons, code listener) are used here. onCreate reads the title, the mode and the
 * stored username before initViews, because both the tip and the requests use the account. The
 * resend button asks for a "modifyPwd" code and submit checks the inputs and sends the change.
 * ModifyListener moves success onto the UI thread, where the password is saved and the screen
 * either opens MainActivity or returns RESULT_OK.
 */
package com.renlelia.qixin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.account.AuthCodeActivity;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * 修改密码：给当前帐号发验证码，输入验证码和两次新密码，经 utils.client.modifyPwd 修改。
 * 由登录（服务器要求改密码，extra "title"）打开时成功后进入主界面；
 * 由主界面（密码太弱，extra "modify_type" = 2）打开时成功后返回 RESULT_OK。
 */
public class ModifyPasswordActivity extends AuthCodeActivity {
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();

    /**
     * Default mode when the "modify_type" extra is absent; any other value takes the RESULT_OK
     * branch in onModified.
     */
    private static final int MODIFY_TYPE_FROM_LOGIN = 0;

    private int mModifyType = MODIFY_TYPE_FROM_LOGIN;
    private String mAccount;
    /**
     * Kept in a field because submit reads it and onModified, run later from the callback, saves
     * it locally.
     */
    private String mPassword;

    private EditText mPasswdConfirmEdit;

    /**
     * One listener instance serves every submit.
     */
    private final JSONRPCCaller.OnRPCJsonRequestListener mModifyListener = new ModifyListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        mTitle = getIntent().getStringExtra("title");
        mModifyType = getIntent().getIntExtra("modify_type", MODIFY_TYPE_FROM_LOGIN);
        mAccount = SharePrefUtils.getUsername(this);

        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected int defaultTitle() {
        return R.string.modify_password;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mPasswdConfirmEdit = getViewById(R.id.input_password_confirm);

        String showName = SharePrefUtils.getShowName(this);
        // Falls back to the account when no display name has been saved.
        mTipText.setText(getString(R.string.modify_password_tip,
                TextUtils.isEmpty(showName) ? mAccount : showName));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_resend:
                // Disabled before the request so repeated taps don't send more code requests;
                // nothing in this class enables it again.
                mResendBtn.setEnabled(false);
                JSONRPCCallerAux.getRPCCaller(getApplicationContext(), mApplyCodeListener)
                        .requestAuthCodeByAuthKey(mAccount, "modifyPwd", "byPhone", null);
                break;
            case R.id.btn_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        // Only the code is trimmed. Passwords are taken as typed, so spaces count and must match
        // in the confirmation.
        String authCode = mAuthCodeEdit.getText().toString().trim();
        mPassword = mPasswdEdit.getText().toString();
        String confirm = mPasswdConfirmEdit.getText().toString();
        // Checks run in order: empty code, empty password, then mismatch. The first one that fails
        // shows a toast and nothing is sent.
        if (TextUtils.isEmpty(authCode)) {
            showToast(getString(R.string.auth_code) + getString(R.string.cannot_be_empty));
            return;
        }
        if (TextUtils.isEmpty(mPassword)) {
            showToast(getString(R.string.new_password) + getString(R.string.cannot_be_empty));
            return;
        }
        if (!mPassword.equals(confirm)) {
            showToast(getString(R.string.password_mismatch));
            return;
        }
        Utils.hideKeyBoard(this);
        // Submit stays disabled while the request is running; on failure the error goes to the
        // inherited onSubmitFailed.
        mSubmitBtn.setEnabled(false);
        JSONRPCCallerAux.getRPCCaller(getApplicationContext(), mModifyListener)
                .requestModifyPwd(mAccount, authCode, mPassword);
    }

    private void onModified() {
        // The new password is stored locally only after the server accepted it.
        SharePrefUtils.savePswdToPreference(getApplicationContext(), mPassword);
        showToast(getString(R.string.modify_password_done));
        if (mModifyType == MODIFY_TYPE_FROM_LOGIN) {
            // 登录时被要求改密码：服务已启动，进入主界面
            SharePrefUtils.saveLogoutFlagPreferece(this, false);
            SharePrefUtils.saveStayAtLoginPage(this, false);
            startActivity(new Intent(this, MainActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        // Both modes close this screen: the login path after starting MainActivity, the other
        // after setting the result.
        finish();
    }

    private class ModifyListener implements JSONRPCCaller.OnRPCJsonRequestListener {

        @Override
        public void onRequestSuccess(String result) {
            // onModified shows a toast, starts an activity and finishes, so it is posted to the UI
            // thread rather than run on the callback's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onModified();
                }
            });
        }

        @Override
        public void onRequestFailed(final JeJSONRPCException ex) {
            JeLog.e(TAG, "modify password failed: " + ex.getMessage());
            // Unlike success, the failure is passed on without runOnUiThread, on whatever thread
            // the caller reports it.
            onSubmitFailed(ex);
        }
    }
}
