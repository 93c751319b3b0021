/*
 * First step of the sign-in, register and forgot-password flows: it takes a phone number, asks the
 * server whether an account exists for it, and routes the user from the answer. onCreate reads the
 * title, mode and reason extras, then builds the toolbar and views for that mode. A next-step
 * click strips spaces from the number and saves it as the shown name, then sends SearchUserName
 * with an inner listener. That listener, using mode and result, opens the password login page,
 * opens a bottom sheet that leads to the verification-code page, or shows a toast. mAccount,
 * mNickName and mType are shared between the click, the listener and the sheet, and UI work from
 * the listener is posted through a main-looper handler.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneNumberFormatter;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The integer mode from the "type" extra decides the cancel button, the agreement and server
 * links, the prefilled number and how a search result is routed; any value other than 0, 1 or 2
 * hides the optional views and only logs an error in the success handler.
 */
public class AccountInputPhoneActivity extends JeActivity {
    private final String TAG = AccountInputPhoneActivity.class.getSimpleName();

    private TextView mHeadTitleText;
    private TextView mHeadCancelText;
    private TextView mHeadRegisterText;
    private TextView mServerSetText;
    private TextView mAgreementText;
    private EditText mPhoneEdit;
    private Button mNextStepBtn;
    private View mHeadView;
    /**
     * Request code passed to startActivityForResult when the server-setting page is opened.
     */
    private static final int REQUEST_SERVERSETTING = 0;
    /**
     * Number without spaces, set on each next-step click; it goes into the login or auth-code
     * intent and into the registered and unregistered toasts.
     */
    private String mAccount = "";
    /**
     * The "name" field of the latest successful search, forwarded only in the register-type
     * auth-code intent.
     */
    private String mNickName = "";
    private String mTitleTxt = "";
    private String mReason = "";
    private int mType = 0; // 0：login 1：register 2：forget
    /**
     * Held weakly and used only in onDestroy to detach the listener from the last caller.
     */
    private WeakReference<JSONRPCCaller> mJsonRpcCallerRef;
    /**
     * Bound to the main looper so the RPC callbacks can post dialogs, toasts and the sheet onto
     * the UI thread.
     */
    private Handler mHandler;
    /**
     * Send mode for the auth-code page; set on each sheet choice.
     */
    private String mSendMode = "byPhone";
    /**
     * Built lazily by the first gotoAuthCode and reused after that, so the menu list is created
     * once per activity.
     */
    private JeRecyclerBottomSheetDialog mCallDialog;
    /**
     * Same list instance handed to the sheet adapter; click positions index into it, so its order
     * is the order on screen.
     */
    private List<JeRecyclerBottomSheetDialog.BaseMenuItem> mMenuList;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mVerifyMessageItem;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mVerifyMailItem;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mCancelItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_input_phone);
        // These extras must be read before initActionBar and initViews, which branch on them; with
        // no "type" extra the mode falls back to 0.
        mTitleTxt = getIntent().getStringExtra("title");
        mType = getIntent().getIntExtra("type", 0);
        mReason = getIntent().getStringExtra("reason");
        // An optional reason passed by the caller is shown once as a centred short toast.
        if (!TextUtils.isEmpty(mReason)) {
            Toast toast = Toast.makeText(this, mReason, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        mHandler = new Handler(Looper.getMainLooper());
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any account and nickname left from an earlier visit, unless the code sheet is
        // still showing and needs them. In forget mode this also clears the account prefilled in
        // initViews, since onResume runs after onCreate. The text field keeps it, and the
        // next-step click reads the field again.
        if (mCallDialog == null || !mCallDialog.isShowing()) {
            mAccount = "";
            mNickName = "";
        }
    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);

        mHeadView = getLayoutInflater().inflate(R.layout.actionbar_layout1, null);
        ab.setCustomView(mHeadView);
        enforceCustomViewMatchActionbar(mHeadView);

        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        // With no "title" extra the title falls back to the combined login/register string.
        if (TextUtils.isEmpty(mTitleTxt)) {
            mHeadTitleText.setText(R.string.title_login_register);
        } else {
            mHeadTitleText.setText(mTitleTxt);
        }

        mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
        mHeadRegisterText = (TextView) mHeadView.findViewById(R.id.register_text);
        mHeadRegisterText.setVisibility(View.GONE);
        // Only register and forget modes get a cancel button, and its click is routed to this
        // activity's onClick.
        if ((mType == 2) || (mType == 1)) {
            mHeadCancelText.setVisibility(View.VISIBLE);
            mHeadCancelText.setOnClickListener(this);
        } else {
            mHeadCancelText.setVisibility(View.GONE);
        }


    }

    @Override
    protected void initViews() {
        mAgreementText = (TextView) getViewById(R.id.agreement);
        mServerSetText = (TextView) getViewById(R.id.server_setting_text);
        // Login and register modes show the agreement text with a single span over the whole
        // string, linked and coloured opaque blue (ARGB 0xff0000ff); forget mode hides both the
        // lead-in text and the link.
        if ((mType == 1) || (mType == 0)) {
            SpannableString spanStr = new SpannableString(getResources().getString(R.string.str_agreement));
            spanStr.setSpan(new URLSpan("http://www.service.example/tos.html"), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(0xff0000ff), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAgreementText.setText(spanStr);
        } else {
            getViewById(R.id.click_with_agree).setVisibility(View.GONE);
            mAgreementText.setVisibility(View.GONE);
        }

        if (mType == 0) {
            // The comparison of two fixed literals is false, so in login mode the server-setting
            // link is always shown.
            if ("woqi".equalsIgnoreCase("gzb")) {
                mServerSetText.setVisibility(View.GONE);
            } else {
                mServerSetText.setVisibility(View.VISIBLE);
            }
        } else {
            mServerSetText.setVisibility(View.GONE);
        }

        mPhoneEdit = (EditText) getViewById(R.id.input_phone_num);
        // The formatter is attached before the field is styled and before forget mode prefills it,
        // so the prefill also passes through it.
        mPhoneEdit.addTextChangedListener(new PhoneNumberFormatter(mPhoneEdit));
        // This comparison of equal literals is true, so the phone styling branch is the one that
        // runs: phone keypad, phone hint, wide left padding and a 13-character cap.
        if ("woqi".equalsIgnoreCase("woqi")) {
            if(AndroidVersion.isJellyBeanOrHigher()) {
                mPhoneEdit.setBackground(getResources().getDrawable(R.drawable.bg_login_text));
            }else {
                mPhoneEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_text));
            }

            mPhoneEdit.setHint(R.string.str_editphonenum);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            // The cap counts every character in the field, spaces included; "138 0013 8000" uses
            // exactly 13.
            mPhoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            mPhoneEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_100_dp),0,0,0);

        } else {

            if(AndroidVersion.isJellyBeanOrHigher()) {
                mPhoneEdit.setBackground(getResources().getDrawable(R.drawable.bg_login_input));
            }else {
                mPhoneEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_input));
            }

            mPhoneEdit.setHint(R.string.str_account);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            mPhoneEdit.setPadding(getResources().getDimensionPixelOffset(R.dimen.dim_15_dp),0,0,0);
        }
        mNextStepBtn = (Button) getViewById(R.id.next_step);

        // Only one warning is shown per create, in this priority: password changed elsewhere, then
        // login conflict, then account deleted.
        if (SharePrefUtils.getPasswordBeenModifyFlag(this)) {
            // The flag is cleared before the dialog is built, so this warning appears only once,
            // even if the user leaves without seeing it.
            SharePrefUtils.savePasswordBeenModifyFlag(this, false);

            // Returning here also skips the forget-mode prefill below.
            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(AccountInputPhoneActivity.this);
            dialog.setTitle(getResources().getString(R.string.tip));
            dialog.setTip(getResources().getString(R.string.password_modified_in_other_place));
            dialog.show();
        } else if (SharePrefUtils.getConflictFlag(this)) {
            SharePrefUtils.saveConflictFlagPreferece(this, false);

            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(AccountInputPhoneActivity.this);
            dialog.setTitle(getResources().getString(R.string.login_conflict));
            dialog.setTip(getResources().getString(R.string.login_conflict_tip));
            dialog.show();
        } else if (SharePrefUtils.getAccDeletedFlag(this)) {
            if (isFinishing()) {
                return;
            }

            final WarningDialog dialog = new WarningDialog(AccountInputPhoneActivity.this);
            dialog.setTitle(getResources().getString(R.string.acc_deleted));
            dialog.setTip(getResources().getString(R.string.acc_deleted_tip));
            dialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharePrefUtils.saveAccDeletedPreferece(AccountInputPhoneActivity.this, false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // Forget mode prefills the name saved by the last next-step click and moves the cursor to
        // the end of the text.
        if (mType == 2) {
            mAccount = SharePrefUtils.getShowName(this);
            if (!TextUtils.isEmpty(mAccount)) {
                mPhoneEdit.setText(mAccount);
                mPhoneEdit.setSelection(mPhoneEdit.getText().length());
            }
        }
    }

    @Override
    protected void setListeners() {
        mNextStepBtn.setOnClickListener(this);
        // The server-setting result comes back under REQUEST_SERVERSETTING.
        mServerSetText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(AccountInputPhoneActivity.this, "ServerSettingText");
                Intent intent = new Intent(AccountInputPhoneActivity.this, ServerSettingActivity.class);
                startActivityForResult(intent, REQUEST_SERVERSETTING);
            }
        });
        mAgreementText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A configured license URL wins; an empty config value falls back to the built-in
                // terms page.
                String agreementUrl = SharePrefUtils.getGeneralConfig(AccountInputPhoneActivity.this,
                        "web.serviceLicense.url");
                Intent intent = new Intent(AccountInputPhoneActivity.this, WebViewActivity.class);
                if (TextUtils.isEmpty(agreementUrl)) {
                    agreementUrl = "http://www.service.example/tos.html";
                }
                intent.putExtra("url", agreementUrl);
                intent.putExtra("title", getResources().getString(R.string.title_agreement));
                intent.putExtra("action", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initOnService() {
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener from the most recent caller only; each click replaces the
        // reference, so earlier callers are not reached here.
        if (mJsonRpcCallerRef != null) {
            JSONRPCCaller caller = mJsonRpcCallerRef.get();
            JSONRPCCallerAux.removeListener(caller);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_text: {
                Intent intent = new Intent(AccountInputPhoneActivity.this, AccountDirectLoginActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.next_step: {
                // Spaces, such as those in a formatted number, are removed, so "138 0013 8000"
                // becomes "13800138000"; an input of only spaces counts as empty and shows the
                // empty-number toast.
                mAccount = mPhoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(mAccount)) {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.input_num_empty),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Saving before the search means the forget page can prefill this number next
                    // time, whether or not the search succeeds.
                    SharePrefUtils.saveShowNameToPreference(this, mAccount);
                    // a name found by an earlier search belongs to that number, not this one
                    mNickName = "";
                    // Every click gets a caller with a fresh listener, so repeated clicks can put
                    // several searches in flight.
                    JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(getApplicationContext(),
                            new RPCSearchUserNameListener());
                    mJsonRpcCallerRef = new WeakReference<JSONRPCCaller>(caller);
                    caller.SearchUserName(mAccount);
                }
                break;
            }
        }
    }

    private class RPCSearchUserNameListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                // getString throws JSONException when a key is missing, so a result without
                // "username", "status" or "name" falls to the catch below and nothing is shown to
                // the user.
                JSONObject jResult = new JSONObject(jsonString);
                final String userId = jResult.getString("username");
                String status = jResult.getString("status");
                // The name is stored before routing so that the sheet's click handler can forward
                // it later.
                mNickName = jResult.getString("name");
                // Login: no user id or an inactive account goes to the code sheet, and any other
                // account goes to the password login page.
                if (mType == 0) {
                    if (TextUtils.isEmpty(userId)) {
                        gotoAuthCode();
                    } else {
                        if (!TextUtils.isEmpty(status) && status.equals("inactive")) {
                            gotoAuthCode();
                        } else {
                            gotoLogin();
                        }
                    }
                } else if (mType == 1) {
                    if (TextUtils.isEmpty(userId)) {
                        gotoAuthCode();
                    } else {
                        if (!TextUtils.isEmpty(status) && status.equals("inactive")) {
                            gotoAuthCode();
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(
                                            AccountInputPhoneActivity.this,
                                            String.format(getResources().getString(R.string.str_phone_isregistered),
                                                    mAccount),
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    }
                } else if (mType == 2) {
                    if (TextUtils.isEmpty(userId)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        AccountInputPhoneActivity.this,
                                        String.format(getResources().getString(R.string.str_phone_unregistered), mAccount),
                                        Toast.LENGTH_SHORT
                                );
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    } else {
                        if (!TextUtils.isEmpty(status) && status.equals("inactive")) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(
                                            AccountInputPhoneActivity.this,
                                            getResources().getString(R.string.acc_inactive),
                                            Toast.LENGTH_SHORT
                                    );
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        } else {
                            gotoAuthCode();
                        }
                    }
                } else {
                    // Reached only for modes other than 0, 1 and 2; nothing is shown to the user.
                    JeLog.e(TAG, "error type: " + mType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                JeLog.e(TAG, "Request RPCSearchUserNameListener success, but return value is not correct.");
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            int errorCode = e.getErrorCode();
            JeLog.e(TAG, "RPCSearchUserNameListener :: errorCode: " + errorCode + ", mtype: " + mType);
            // 612: no user found for the account
            if (errorCode == 612) {
                // A missing account opens the code sheet in login and register modes, while forget
                // mode reports that nothing was found.
                if ((mType == 0) || (mType == 1)) {
                    gotoAuthCode();
                } else if (mType == 2) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(AccountInputPhoneActivity.this, getResources().getString(R.string.item_not_found), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            } else {
                // -1: the request failed on the network
                if (errorCode == -1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(AccountInputPhoneActivity.this,
                                    R.string.namecard_wifi_unavailable, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
                // This check runs separately from the -1 branch, so a network failure while
                // offline shows both the toast and the network-settings dialog; other error codes
                // while connected are only logged.
                if (!ConnectivityUtil.isConnected(AccountInputPhoneActivity.this)) {
                    JeLog.d(TAG, "network is not connected");
                    mHandler.post(new Runnable() {
                        public void run() {
                            DialogUtils.showNetworkCfgDialog(AccountInputPhoneActivity.this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Posted to the main handler; the check inside skips the sheet once the activity is finishing,
     * and the sheet is built on first use.
     */
    private void gotoAuthCode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mCallDialog == null) {
                        initCallDialog();
                    }
                    mCallDialog.show();
                }
            }
        });
    }

    /**
     * Builds the sheet's menu: the SMS verification item, a wide separator and a red cancel item,
     * with an optional mail item in between.
     */
    private void initCallDialog() {
        mCallDialog = new JeRecyclerBottomSheetDialog(this);
        mMenuList = new ArrayList<>();

        mVerifyMessageItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.verify_message, R.color.signature_color);
        mMenuList.add(mVerifyMessageItem);

        // The literals are equal, so this branch never runs; mVerifyMailItem stays null and every
        // verification choice sends "byPhone".
        if (!"woqi".equalsIgnoreCase("woqi")) {
            mVerifyMailItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.verify_mail, R.color.signature_color);
            mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
            mMenuList.add(mVerifyMailItem);
        }

        mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        mCancelItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red);
        mMenuList.add(mCancelItem);

        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Items are matched by reference against the stored fields, so positions must
                // index the same list given to the adapter.
                JeRecyclerBottomSheetDialog.BaseMenuItem menuItem = mMenuList.get(position);
                if (menuItem == mVerifyMessageItem || menuItem == mVerifyMailItem) {
                    if (mCallDialog != null && mCallDialog.isShowing()) {
                        mCallDialog.dismiss();
                    }
                    if (menuItem == mVerifyMailItem) {
                        mSendMode = "byEmail";
                    } else {
                        mSendMode = "byPhone";
                    }

                    Intent intent = new Intent(AccountInputPhoneActivity.this, AccountInputAuthCodeActivity.class);
                    intent.putExtra("account", mAccount);
                    intent.putExtra("send_mode", mSendMode);
                    // Forget mode asks for a password change and sends no nickname; login and
                    // register modes both start registration and carry the nickname from the
                    // search.
                    if (mType == 2) {
                        intent.putExtra("type", "modifyPwd");
                        intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                    } else {
                        intent.putExtra("nickName", mNickName);
                        intent.putExtra("type", "userRegister");
                        intent.putExtra("title", getResources().getString(R.string.title_register));
                    }
                    startActivity(intent);
                    // Finishing here removes this page from the back stack once the code page
                    // opens.
                    finish();
                } else if (menuItem == mCancelItem) {
                    if (mCallDialog != null && mCallDialog.isShowing()) {
                        mCallDialog.dismiss();
                    }
                } else {
                    // Any item that matches none of the stored fields, such as a separator,
                    // reaches this exception.
                    throw new IllegalArgumentException("no such type");
                }
            }
        };

        mCallDialog.setAdapter(new JeRecyclerBottomSheetDialog.BottomSheetAdapter<>(this, mMenuList, clickListener));
    }

    /**
     * Opens the password login page with the cleaned number and finishes this page; unlike
     * gotoAuthCode it is called directly from the listener, not posted to the handler.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("account", mAccount);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key is consumed and does nothing.
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK: {
                // Unless the prefs report a fresh install, back opens the direct-login page first;
                // in either case this page then finishes.
                if ("woqi".equalsIgnoreCase("woqi") && !SharePrefUtils.IsNewInstalled(this)) {
                    Intent intent = new Intent(AccountInputPhoneActivity.this, AccountDirectLoginActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Both the menu and back cases report the key as handled, so the default back behaviour
        // does not run.
        return true;
    }
}
