/*
 * Runs the four-digit PIN pad for setting, removing or checking the apps password. Each digit tap
 * goes through onClick to onDigit; the fourth digit empties the buffer and hands the whole PIN to
 * onPinEntered, which acts according to the type read from the intent in onCreate. The AppLock
 * from LockManager stores and checks the PIN and is told when the unlock screen goes away. The
 * Forgot dialog clears the PIN and saved login details and closes the app's activities.
 */
package com.renlelia.qixin.ui.cryptoguard;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * The apps password (PIN) screen. Extra "type" picks the flow:
 * AppLock.ENABLE_PINLOCK (0) sets a new PIN, entered twice, and returns RESULT_OK;
 * AppLock.DISABLE_PINLOCK (1) asks for the PIN, clears it and returns RESULT_OK;
 * AppLock.UNLOCK_PIN (2, started by the lock itself) asks for the PIN and lets the user back in.
 * A wrong PIN keeps the screen. Cancel (when the lock offers it) returns RESULT_CANCELED; forgot
 * (when offered) clears the PIN and the saved login password, so the user logs in again.
 */
public class AppsPasswordLockActivity extends JeActivity {
    private static final String TAG = "AppsPasswordLockActivity";

    private static final int PIN_LENGTH = 4;
    /**
     * The index of each id is the digit it enters, so onClick turns a matched index straight into
     * that digit.
     */
    private static final int[] DIGIT_IDS = {
            R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3, R.id.pin_key_4,
            R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9
    };

    private AppLock mAppLock;
    private int mType;
    private final StringBuilder mPin = new StringBuilder();
    /** ENABLE flow: the first entry, waiting for its confirmation. */
    private String mFirstPin;

    private TextView mTitleText;
    private TextView mDotsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_password_lock);
        mAppLock = LockManager.getInstance().getAppLock();
        // Without the extra the screen acts as the unlock screen.
        mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        initViews();
        initActionBar();
        setListeners();
    }

    @Override
    protected void initViews() {
        mTitleText = getViewById(R.id.pin_title);
        mDotsText = getViewById(R.id.pin_dots);
        ImageView logo = getViewById(R.id.pin_logo);
        // Only a positive resource id is shown; otherwise the logo is hidden.
        if (mAppLock.getLogoId() > 0) {
            logo.setImageResource(mAppLock.getLogoId());
        } else {
            logo.setVisibility(View.GONE);
        }
        getViewById(R.id.pin_cancel).setVisibility(mAppLock.shouldShowCancel() ? View.VISIBLE : View.GONE);
        // Forgot is not offered while a new PIN is being set, since there is no PIN yet to forget.
        getViewById(R.id.pin_forgot).setVisibility(mAppLock.shouldShowForgot() && mType != AppLock.ENABLE_PINLOCK
                ? View.VISIBLE : View.GONE);
        mTitleText.setText(mType == AppLock.ENABLE_PINLOCK ? R.string.pin_set : R.string.pin_enter);
        showDots();
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void setListeners() {
        for (int id : DIGIT_IDS) {
            getViewById(id).setOnClickListener(this);
        }
        getViewById(R.id.pin_key_delete).setOnClickListener(this);
        getViewById(R.id.pin_cancel).setOnClickListener(this);
        getViewById(R.id.pin_forgot).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pin_key_delete) {
            // Delete on an empty pad does nothing.
            if (mPin.length() > 0) {
                mPin.deleteCharAt(mPin.length() - 1);
                showDots();
            }
        } else if (id == R.id.pin_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.pin_forgot) {
            showForgotDialog();
        } else {
            for (int digit = 0; digit < DIGIT_IDS.length; digit++) {
                if (DIGIT_IDS[digit] == id) {
                    onDigit(digit);
                    break;
                }
            }
        }
    }

    private void onDigit(int digit) {
        // Further taps are ignored once four digits are held.
        if (mPin.length() >= PIN_LENGTH) {
            return;
        }
        mPin.append(digit);
        showDots();
        if (mPin.length() == PIN_LENGTH) {
            String pin = mPin.toString();
            // The buffer is emptied before the PIN is acted on, so a first, wrong or mismatched
            // entry leaves an empty pad, e.g. "123" plus 4 sends "1234" and the dots redraw as
            // four empty ones.
            mPin.setLength(0);
            onPinEntered(pin);
            showDots();
        }
    }

    private void onPinEntered(String pin) {
        switch (mType) {
            case AppLock.ENABLE_PINLOCK:
                // The first entry is only stored; the second must match it.
                if (mFirstPin == null) {
                    mFirstPin = pin;
                    mTitleText.setText(R.string.pin_confirm);
                } else if (mFirstPin.equals(pin)) {
                    mAppLock.setPasscode(this, pin);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A mismatch starts the setting flow over from the first entry.
                    mFirstPin = null;
                    mTitleText.setText(R.string.pin_mismatch);
                }
                break;
            case AppLock.DISABLE_PINLOCK:
                if (mAppLock.checkPasscode(this, pin)) {
                    // Passing null removes the stored PIN.
                    mAppLock.setPasscode(this, null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mTitleText.setText(R.string.pin_wrong);
                }
                break;
            // Covers UNLOCK_PIN and any unknown type; no result is set, the lock is only marked
            // unlocked.
            default:
                if (mAppLock.checkPasscode(this, pin)) {
                    mAppLock.setUnlocked();
                    finish();
                } else {
                    JeLog.d(TAG, "wrong PIN");
                    mTitleText.setText(R.string.pin_wrong);
                }
                break;
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            // One filled dot per entered digit, e.g. two digits give "●●○○".
            dots.append(i < mPin.length() ? '●' : '○');
        }
        mDotsText.setText(dots);
    }

    private void showForgotDialog() {
        WarningDialog2 dialog = new WarningDialog2(this);
        dialog.setTitle(getString(R.string.pin_forgot));
        dialog.setTip(getString(R.string.pin_forgot_tip));
        dialog.setDialogClickListener(new DoneDialogClickListener() {
            @Override
            public void onYesClick() {
                mAppLock.setPasscode(AppsPasswordLockActivity.this, null);
                // The PIN, the lock, the settings flag and the saved password are all cleared, and
                // the logout flag makes the next start ask for login again.
                mAppLock.disable();
                PrefUtils.setAppsPasswordLockEnabled(AppsPasswordLockActivity.this, false);
                SharePrefUtils.clearPasswordPreferece(AppsPasswordLockActivity.this);
                SharePrefUtils.saveLogoutFlagPreferece(AppsPasswordLockActivity.this, true);
                // Closes this activity and those below it in the task that share its affinity.
                finishAffinity();
            }
        });
        dialog.show();
    }

    /** Back cannot get past the lock: the app goes to the background instead. */
    @Override
    public void onBackPressed() {
        if (mType == AppLock.UNLOCK_PIN) {
            moveTaskToBack(true);
        } else {
            // The setting and removing flows treat Back like Cancel.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the unlock flow reports its screen gone, matching the lock that started it.
        if (mType == AppLock.UNLOCK_PIN) {
            mAppLock.onLockScreenGone();
        }
    }
}
