/*
 * Shows a login form for an account, often a phone number, and a password, and hands valid input
 * to a separate connecting screen. onCreate runs initActionBar, initViews and setListeners in that
 * order, and the listeners rely on the views found in initViews. initViews fills in the saved
 * account and password, and shows at most one pending account warning, chosen from flags stored in
 * shared preferences. The field mAccount is shared by onResume, initViews, the account-field
 * watchers and the login button, so it decides when the saved password comes back. A nested RPC
 * listener sends the user to registration or to login, based on a user lookup result.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.SimpleWebViewActivity;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneNumberFormatter;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDirectLoginActivity extends JeActivity
{
    private final String TAG = AccountDirectLoginActivity.class.getSimpleName();

    /**
     * Request code for the server settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_SERVER_SETTING = 1;

    private View mHeadView;

    private Button mLoginBtn;

    private TextView mResetPasswdText;
    private TextView mHeadTitleText;
    private TextView mServerSetText;

    private EditText mPhoneEdit;
    private EditText mPasswdEdit;

    /**
     * Bound to the main looper, so runnables posted from RPC callbacks run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Starts empty rather than null; every read goes through TextUtils.isEmpty, which also accepts
     * a null from preferences.
     */
    private String mAccount = "";
    private String mPassword = "";
    private String mNickName = "";

    /**
     * Taken from the launching intent's "reason" extra; when it is present, onCreate shows it once
     * as a centred toast.
     */
    private String mReason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_direct_login);

        mReason = getIntent().getStringExtra("reason");
        if (!TextUtils.isEmpty(mReason)) {
            Toast toast = Toast.makeText(this, mReason, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // Created before any listener is attached, so RPC callbacks can always post to it.
        mHandler = new Handler(Looper.getMainLooper());

        initActionBar();

        initViews();

        setListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The saved name is read again on every resume, so typing it back into the account field
        // restores the saved password.
        mAccount = SharePrefUtils.getShowName(this);
        // Cleared so that a nickname from an earlier lookup is not passed on by gotoRegister.
        mNickName = "";
    }

    @Override
    protected void initActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        // Inflated with no parent and then set as the toolbar's custom view, which shows the login
        // title and hides the cancel action.
        View customView = getLayoutInflater().inflate(R.layout.actionbar_layout1, null);
        mHeadView = customView;
        ab.setCustomView(customView);
        enforceCustomViewMatchActionbar(customView);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText(R.string.login);
        mHeadView.findViewById(R.id.cancel_text).setVisibility(View.GONE);

        // Both operands are fixed literals; when the branch is taken, the register link opens the
        // phone-input screen with type 1 and the current account.
        if ("woqi".equalsIgnoreCase("gzb")) {
            mHeadView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
            mHeadView.findViewById(R.id.register_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* 跳转到输入手机号输入验证码界面 */
                    Intent intent = new Intent(AccountDirectLoginActivity.this, AccountInputPhoneActivity.class);
                    intent.putExtra("account", mAccount);
                    intent.putExtra("type", 1);
                    intent.putExtra("title", getResources().getString(R.string.title_register));
                    startActivity(intent);
                }
            });
        } else {
            mHeadView.findViewById(R.id.register_text).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews()
    {
        mResetPasswdText = getViewById(R.id.reset_password_text);
        String pwdRetrieveEnabled = SharePrefUtils.getGeneralConfig(this, "client.retrieve.pwd.enabled");
        // Boolean.valueOf returns the shared Boolean.FALSE for any text other than "true" in any
        // case, so == is enough here; "false" or "0" hides the link, while a missing or empty
        // value shows it.
        if (!TextUtils.isEmpty(pwdRetrieveEnabled) && Boolean.valueOf(pwdRetrieveEnabled) == Boolean.FALSE) {
            mResetPasswdText.setVisibility(View.INVISIBLE);
        } else {
            mResetPasswdText.setVisibility(View.VISIBLE);
        }

        mServerSetText = getViewById(R.id.server_setting_text);
        // The server link starts hidden, so its click listener only has an effect if the view is
        // later made visible.
        mServerSetText.setVisibility(View.GONE);

        mPhoneEdit = getViewById(R.id.input_phone_num);
        mPasswdEdit = getViewById(R.id.input_password);
        mPhoneEdit.addTextChangedListener(new PhoneNumberFormatter(mPhoneEdit));
        // With phone-style input the field uses a phone keypad and accepts 13 characters, spaces
        // included; the spaces are removed before the value is compared or sent.
        if ("woqi".equalsIgnoreCase("woqi")) {
            if (AndroidVersion.isJellyBeanOrHigher()) {
                mPhoneEdit.setBackground(getResources().getDrawable(R.drawable.bg_login_input_text_u));
            } else {
                mPhoneEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_input_text_u));
            }
            mPhoneEdit.setHint(R.string.str_editphonenum);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            // The length filter replaces the field's existing filters; the PhoneNumberFormatter
            // added above is a text watcher, not a filter, so it is not affected.
            InputFilter[] filters = {new InputFilter.LengthFilter(13)};
            mPhoneEdit.setFilters(filters);
            mPhoneEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_100_dp),
                    0, 0, 0);
            mPasswdEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_30_dp),
                    0, 0, 0);
        } else {
            if (AndroidVersion.isJellyBeanOrHigher()) {
                mPhoneEdit.setBackground(getResources().getDrawable(R.drawable.bg_login_input_u));
            } else {
                mPhoneEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_input_u));
            }
            mPhoneEdit.setHint(R.string.str_account);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            mPhoneEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_20_dp),
                    0, 0, 0);
            mPasswdEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_20_dp),
                    0, 0, 0);
        }

        mLoginBtn = getViewById(R.id.btn_login);

        // The checks run in a fixed order (password changed, login conflict, account deleted,
        // account exception), and only the first flag that is set gets a dialog.
        if (SharePrefUtils.getPasswordBeenModifyFlag(getApplicationContext())) {
            // The flag is cleared before the dialog is shown, so this warning appears only once,
            // even if the dialog is never confirmed.
            SharePrefUtils.savePasswordBeenModifyFlag(getApplicationContext(), false);

            // Returning here also skips the saved-account prefill at the end of this method.
            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.tip));
            String text = SharePrefUtils.getPolicyViolationText(getApplicationContext());
            if (TextUtils.isEmpty(text)) {
                text = getResources().getString(R.string.password_modified_in_other_place);
            }
            dialog.setTip(text);

            dialog.show();

        } else if (SharePrefUtils.getConflictFlag(getApplicationContext())) {
            // Like the password flag, the conflict flag is cleared at once rather than on
            // confirmation.
            SharePrefUtils.saveConflictFlagPreferece(getApplicationContext(), false);

            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.login_conflict));
            dialog.setTip(getResources().getString(R.string.login_conflict_tip));
            dialog.show();
        } else if (SharePrefUtils.getAccDeletedFlag(getApplicationContext())) {
            // This flag is left set here and is cleared only in the dialog's click listener, so
            // the warning appears again on later creations until its button is pressed.
            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.acc_deleted));
            // Show the policy violation text if there is one
            String text = SharePrefUtils.getPolicyViolationText(getApplicationContext());
            if (TextUtils.isEmpty(text)) {
                text = getResources().getString(R.string.acc_deleted_tip);
            }
            dialog.setTip(text);

            dialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharePrefUtils.saveAccDeletedPreferece(getApplicationContext(), false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (SharePrefUtils.getAccountExceptionFlag(getApplicationContext())) {
            // Cleared only when the dialog button is pressed, the same as the account-deleted
            // flag.
            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.tip));
            // Show the policy violation text if there is one
            String tips = SharePrefUtils.getPolicyViolationText(getApplicationContext());
            if (TextUtils.isEmpty(tips)) {
                tips = getResources().getString(R.string.acc_source_limited);
            }
            dialog.setTip(tips);

            dialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharePrefUtils.saveAccountExceptionFlag(getApplicationContext(), false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // The text watchers in setListeners are not attached yet, so setting the account here does
        // not clear the password; the saved password is then filled in directly.
        mAccount = SharePrefUtils.getShowName(this);
        if (!TextUtils.isEmpty(mAccount)) {
            mPhoneEdit.setText(mAccount);
            // Moves the cursor to the end of the pre-filled account.
            mPhoneEdit.setSelection(mPhoneEdit.getText().length());
            mPasswdEdit.setText(SharePrefUtils.getPassword(this));
        }
    }

    @Override
    protected void setListeners()
    {
        // Runs after every edit of the account field, including edits made by the phone formatter.
        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The saved password is restored only when the field text, spaces aside, matches
                // mAccount. Any other text clears the password field.
                if (!TextUtils.isEmpty(mAccount) && s.toString().replace(" ", "").equals(mAccount)) {
                    mPasswdEdit.setText(SharePrefUtils.getPassword(AccountDirectLoginActivity.this));
                } else {
                    mPasswdEdit.setText("");
                }
            }
        });

        mServerSetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(AccountDirectLoginActivity.this, ServerSettingActivity.class);
                // Started for a result so that onActivityResult can refresh the server address
                // when the settings screen returns RESULT_OK.
                startActivityForResult(intent, REQUEST_SERVER_SETTING);
            }
        });

        // A second watcher with the same check runs after the first on each edit; both set the
        // password field only, so neither one triggers the other.
        mPhoneEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // 判断手机号输入是否改变
                if (!TextUtils.isEmpty(mAccount) && s.toString().replace(" ", "").equals(mAccount))
                {
                    mPasswdEdit.setText(SharePrefUtils.getPassword(AccountDirectLoginActivity.this));
                }
                else
                {
                    mPasswdEdit.setText("");
                }
            }
        });

        mResetPasswdText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent urlIntent = new Intent(AccountDirectLoginActivity.this, SimpleWebViewActivity.class);
                // The reset URL comes from the general configuration under "client.resetPwd.url",
                // and the web page is opened with sharing turned off.
                urlIntent.putExtra("url", SharePrefUtils.getGeneralConfig(AccountDirectLoginActivity.this, "client.resetPwd.url"));
                urlIntent.putExtra("with_share", false);
                ActivityUtils.showActivity(AccountDirectLoginActivity.this, urlIntent);
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Records an analytics event before validation, so it is counted even when the
                // input is later rejected.
                MobclickAgent.onEvent(AccountDirectLoginActivity.this, "get_verify_code");

                // while click the login button, check the information validity
                mAccount = mPhoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(mAccount))
                {
                    // if the phone num is empty, return
                    Toast toast = Toast.makeText(AccountDirectLoginActivity.this, getResources().getString(R.string.input_num_empty), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                // The password is not trimmed; a password made only of spaces passes this check.
                mPassword = mPasswdEdit.getText().toString();
                if (TextUtils.isEmpty(mPassword))
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.password) + getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Hide input keyboard when click the login button.
                Utils.hideKeyBoard(AccountDirectLoginActivity.this);

                // Without a connection, no intent is built and the network settings dialog is
                // shown instead; the typed values stay in the fields.
                if (ConnectivityUtil.isConnected(AccountDirectLoginActivity.this))
                {
                    // Login
                    Intent intent = AccountLoginConnectActivity.createIntent(AccountDirectLoginActivity.this, mAccount, mPassword);

                    // The account has its spaces removed and the password is passed exactly as
                    // typed, to the connecting screen's intent factory.
                    ActivityUtils.skip2Activity(AccountDirectLoginActivity.this, intent);
                }
                else
                {
                    // if current no network, alert user
                    DialogUtils.showNetworkCfgDialog(AccountDirectLoginActivity.this);
                }
            }
        });
    }

    @Override
    protected void initOnService()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_SERVER_SETTING:
            if (resultCode == RESULT_OK)
            {
                // Asks the application-wide server address holder to request the address again
                // after the settings screen reports success; other result codes change nothing.
                JeApplication.mServerAddr.request(getApplicationContext());
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Opens the auth-code screen for registration with the current account and any nickname from
     * the lookup, then finishes so this screen leaves the back stack.
     */
    private void gotoRegister()
    {
        Intent intent = new Intent(this, AccountInputAuthCodeActivity.class);
        intent.putExtra("account", this.mAccount);
        intent.putExtra("nickName", this.mNickName);
        intent.putExtra("type", "userRegister");
        intent.putExtra("title", getResources().getString(R.string.title_register));
        startActivity(intent);
        finish();
    }

    /**
     * Opens the password login screen with the current account and finishes this screen.
     */
    private void gotoLogin()
    {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("account", this.mAccount);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the menu key, so the default menu handling never runs; other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles a user lookup result: registration for unknown or inactive users, login for all
     * other users.
     */
    private class RPCSearchUserNameListener implements JSONRPCCaller.OnRPCJsonRequestListener
    {
        @Override
        public void onRequestSuccess(String jsonString)
        {
            try
            {
                JSONObject jResult = new JSONObject(jsonString);

                // getString throws when a key is missing, so a reply without "username" or "name"
                // is only logged, and no screen is opened.
                String userId = jResult.getString("username");
                mNickName = jResult.getString("name");
                // An empty username means no user was found for the account, so the user goes to
                // registration with the nickname just stored.
                if (TextUtils.isEmpty(userId))
                {
                    // 转到注册页面
                    gotoRegister();
                }
                else
                {
                    // 判断 status 字段是否为 inactive
                    String status = jResult.getString("status");
                    if (!TextUtils.isEmpty(status) && status.equals("inactive"))
                    {
                        // 转到注册页面，完善注册
                        gotoRegister();
                    }
                    else
                    {
                        // 转到登录页面
                        gotoLogin();
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                JeLog.e(TAG, "Request RPCSearchUserNameListener success, but return value is not correct.");
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e)
        {
            // Error code 612 leads to registration; all other codes only show messages, and the
            // user stays on this screen.
            int errorCode = e.getErrorCode();
            JeLog.e(TAG, "RPCSearchUserNameListener :: errorCode: " + errorCode);

            if (errorCode == 612)
            {
                gotoRegister();
            }
            else
            {
                // Code -1 shows a toast, and the connectivity check below still runs, so a failure
                // while offline can show both the toast and the network dialog.
                if (errorCode == -1)
                {
                    // The toast and the dialog below are posted to the main looper because this
                    // callback may arrive off the UI thread.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(AccountDirectLoginActivity.this, R.string.namecard_wifi_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (!ConnectivityUtil.isConnected(AccountDirectLoginActivity.this)) {
                    JeLog.d(TAG, "network is not connected");
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            /* if current no network, alert user */
                            DialogUtils.showNetworkCfgDialog(AccountDirectLoginActivity.this);
                        }
                    });
                }
            }
        }
    }
}
