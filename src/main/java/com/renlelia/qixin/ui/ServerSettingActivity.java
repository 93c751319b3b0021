/*
 * Lets the user edit the inner and outer server addresses and the XMPP port kept in shared
 * preferences, with the fields prefilled from the stored values. The confirm button and the
 * keyboard action on the port field run the same steps. At least one address and a port must be
 * given, and Utils.validateIPAddr must accept them. The values are then saved, and the activity
 * finishes with RESULT_OK if any field's text changed, or with CANCEL if none did. Every back path
 * closes the activity as cancelled.
 */
package com.renlelia.qixin.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * 设置服务器IP, 端口
 */

public class ServerSettingActivity extends JeActivity {
    private String TAG = ServerSettingActivity.class.getSimpleName();

    private EditText mInnerSrvText;
    private EditText mOuterSrvText;
    private EditText mPortText;
    private Button mBtnOk;
    private TextView mBackToLoginText;
    private Resources mRes;

    /**
     * Loaded in initViews and kept as text so the save path can tell whether the user changed
     * anything; the port is the string form of the stored integer.
     */
    private String mOldInnerSrv;
    private String mOldOuterSrv;
    private String mOldPort;

    /**
     * CANCEL is 0, the same value as Activity.RESULT_CANCELED, so a caller checking for
     * RESULT_CANCELED also sees it; changed settings return RESULT_OK instead.
     */
    public static final int CANCEL = 0;
    public static final int SAVE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);
        mRes = getResources();
        // initViews must run before setListeners, because the listeners read the fields it
        // assigns.
        initViews();
        initActionBar();
        setListeners();
    }

    @Override
    protected void initViews() {
        mInnerSrvText = (EditText) findViewById(R.id.innerNetwork_EditText);
        mOuterSrvText = (EditText) findViewById(R.id.outerNetwork_EditText);
        mPortText = (EditText) findViewById(R.id.portNetwork_EditText);
        mBtnOk = (Button) findViewById(R.id.serverSetting_Button);
        mBackToLoginText = (TextView) findViewById(R.id.server_setting_back_login_text);

        mOldInnerSrv = SharePrefUtils.getEimInIp(this);
        mOldOuterSrv = SharePrefUtils.getEimOutIp(this);
        mOldPort = String.valueOf(SharePrefUtils.getXmppPort(this));

        mInnerSrvText.setText(mOldInnerSrv);
        mOuterSrvText.setText(mOldOuterSrv);
        mPortText.setText(mOldPort);
    }

    @Override
    protected void setListeners() {
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inip = mInnerSrvText.getText().toString();
                String outip = mOuterSrvText.getText().toString();
                String port = mPortText.getText().toString();

                Utils.hideKeyBoard(ServerSettingActivity.this);

                // Only one address is required, since this fails only when both are empty: an
                // empty inner address with a filled outer address passes on to the port check.
                if (inip.equals("") && outip.equals("")) {
                    Toast.makeText(ServerSettingActivity.this,
                            mRes.getString(R.string.ip_addr) + mRes.getString(R.string.cannot_be_empty), 0).show();
                } else if (port.equals("")) {
                    Toast.makeText(ServerSettingActivity.this,
                            mRes.getString(R.string.port_num) + mRes.getString(R.string.cannot_be_empty), 0).show();
                } else {
                    // Nothing is saved and the activity stays open unless validation passes; the
                    // validator gets the activity as its context, so any feedback on failure comes
                    // from there.
                    if (Utils.validateIPAddr(ServerSettingActivity.this, inip, outip, port)) {

                        SharePrefUtils.saveSrvToPreference(ServerSettingActivity.this, inip, outip,
                                Integer.parseInt(port));

                        // The comparison is textual: a stored port of 5222 gives "5222", so typing
                        // "05222" counts as a change and returns RESULT_OK even though it parses
                        // to the same number.
                        if ((mOldInnerSrv.equals(inip)) &&
                                mOldOuterSrv.equals(outip) && (mOldPort.equals(port))) {
                            setResult(CANCEL);
                        } else {
                            setResult(RESULT_OK);
                        }

                        finish();
                    }
                }
            }
        });

        mBackToLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(CANCEL);
                finish();
            }
        });

        mPortText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // Same steps as the confirm button, so pressing the keyboard action on the port
                // field saves without tapping it; a change to the rules must be made in both
                // places.
                String inip = mInnerSrvText.getText().toString();
                String outip = mOuterSrvText.getText().toString();
                String port = mPortText.getText().toString();
                Utils.hideKeyBoard(ServerSettingActivity.this);
                if (inip.equals("") && outip.equals("")) {
                    Toast.makeText(ServerSettingActivity.this,
                            mRes.getString(R.string.ip_addr) + mRes.getString(R.string.cannot_be_empty), 0).show();
                } else if (port.equals("")) {
                    Toast.makeText(ServerSettingActivity.this,
                            mRes.getString(R.string.port_num) + mRes.getString(R.string.cannot_be_empty), 0).show();
                } else {
                    if (Utils.validateIPAddr(ServerSettingActivity.this, inip, outip, port)) {

                        SharePrefUtils.saveSrvToPreference(ServerSettingActivity.this, inip, outip,
                                Integer.parseInt(port));

                        if ((mOldInnerSrv.equals(inip)) &&
                                mOldOuterSrv.equals(outip) && (mOldPort.equals(port))) {
                            setResult(CANCEL);
                        } else {
                            setResult(RESULT_OK);
                        }

                        finish();
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default handling for
                // that action still runs.
                return false;
            }
        });
    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        // The custom view holds the title and the back control, so it replaces the toolbar's
        // default title.
        View customView = getLayoutInflater().inflate(R.layout.actionbar_layout4, null);
        ab.setCustomView(customView);
        enforceCustomViewMatchActionbar(customView);

        ((TextView) customView.findViewById(R.id.titleText)).setText(R.string.server_setting);
        customView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller receives the activity default of
                // RESULT_CANCELED, which matches the other back paths.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the superclass finishes the activity, or it would not
        // reach the caller.
        setResult(CANCEL);
        super.onBackPressed();
    }


}
