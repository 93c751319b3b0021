package com.renlelia.qixin.ui.account;

import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the screens taking an SMS auth code share (AccountInputAuthCodeActivity, ModifyPasswordActivity):
 * the resend and submit buttons, the centred toast, the server's error text, the listener of
 * "send the code" and the submit request's failure.
 */
public abstract class AuthCodeActivity extends JeActivity {

    /** The title from extra "title", else defaultTitle(). */
    protected String mTitle;
    protected TextView mTipText;
    protected EditText mAuthCodeEdit;
    protected EditText mPasswdEdit;
    protected Button mResendBtn;
    protected Button mSubmitBtn;

    protected final JSONRPCCaller.OnRPCJsonRequestListener mApplyCodeListener = new ApplyCodeListener();

    protected abstract int defaultTitle();

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(TextUtils.isEmpty(mTitle) ? getString(defaultTitle()) : mTitle);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The views both layouts have; a subclass looks up its own after calling this. */
    @Override
    protected void initViews() {
        mTipText = getViewById(R.id.auth_code_tip);
        mAuthCodeEdit = getViewById(R.id.input_auth_code);
        mPasswdEdit = getViewById(R.id.input_password);
        mResendBtn = getViewById(R.id.btn_resend);
        mSubmitBtn = getViewById(R.id.btn_submit);
    }

    @Override
    protected void setListeners() {
        mResendBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    protected void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** The server's error text ({"code":..,"message":..}) or a general one. */
    protected String errorText(JeJSONRPCException e) {
        try {
            return new JSONObject(e.getMessage()).getString("message");
        } catch (JSONException | NullPointerException e1) {
            return getString(R.string.network_wrong);
        }
    }

    /** The submit request failed: submit can be pressed again, the server's reason is shown. */
    protected void onSubmitFailed(final JeJSONRPCException ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubmitBtn.setEnabled(true);
                showToast(errorText(ex));
            }
        });
    }

    private class ApplyCodeListener implements JSONRPCCaller.OnRPCJsonRequestListener {

        @Override
        public void onRequestSuccess(String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResendBtn.setEnabled(true);
                    showToast(getString(R.string.auth_code_sent));
                }
            });
        }

        @Override
        public void onRequestFailed(final JeJSONRPCException ex) {
            JeLog.e(AuthCodeActivity.this.getClass().getSimpleName(), "apply auth code failed: " + ex.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResendBtn.setEnabled(true);
                    showToast(errorText(ex));
                }
            });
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
