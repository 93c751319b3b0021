/*
 * Shows the account from extra "account" and a password field. login refuses an empty password,
 * then either passes account and password to AccountLoginConnectActivity or, when ConnectivityUtil
 * reports no connection, shows the network settings dialog. The reset link opens
 * AccountInputPhoneActivity in forgot-password mode, and the up button finishes this screen.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * 已找到帐号后的密码登录页：显示帐号（extra "account"），输入密码后交给 AccountLoginConnectActivity 登录。
 */
public class AccountLoginActivity extends JeActivity {
    private static final String TAG = AccountLoginActivity.class.getSimpleName();

    private String mAccount = "";

    private TextView mAccountText;
    private EditText mPasswdEdit;
    private Button mLoginBtn;
    private TextView mForgetPasswdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login_password);

        // A missing extra becomes "", so the account text is never set to null.
        mAccount = getIntent().getStringExtra("account");
        if (mAccount == null) {
            mAccount = "";
        }

        // initViews shows mAccount, so the extra must be read first.
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.login);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mAccountText = getViewById(R.id.account_text);
        mPasswdEdit = getViewById(R.id.input_password);
        mLoginBtn = getViewById(R.id.btn_login);
        mForgetPasswdText = getViewById(R.id.reset_password_text);
        mAccountText.setText(mAccount);
    }

    @Override
    protected void setListeners() {
        mLoginBtn.setOnClickListener(this);
        mForgetPasswdText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.reset_password_text:
                // 找回密码：输入手机号 -> 验证码 -> 新密码
                Intent intent = new Intent(this, AccountInputPhoneActivity.class);
                // The type goes out as the int 2, together with the forgot-password title.
                intent.putExtra("type", 2);
                intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void login() {
        // Not trimmed: only a fully empty field is refused, and a password of spaces passes.
        String password = mPasswdEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.password)
                    + getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        Utils.hideKeyBoard(this);
        // Connectivity is checked before leaving, so when offline the user stays here with the
        // password still entered.
        if (ConnectivityUtil.isConnected(this)) {
            ActivityUtils.skip2Activity(this, AccountLoginConnectActivity.createIntent(this, mAccount, password));
        } else {
            DialogUtils.showNetworkCfgDialog(this);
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
}
