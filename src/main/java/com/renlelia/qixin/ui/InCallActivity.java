/*
 * Runs the screen for a single VoIP call that is either placed or answered through a bound core
 * service. onCreate takes the wake locks, disables the keyguard and binds the service. Once it
 * connects, onServiceConnected runs initViews, setListeners, initData and initOnService in that
 * order, because each step uses views or managers set by the one before. Phone-listener callbacks
 * record the call id in mCid and post a code to mHandler, and updateCallStatusText then either
 * shows the in-conversation layout or tears the call down and finishes. mCallerInfo is shared with
 * the service, so leaving mid-call hands it back and a later instance resumes from it.
 */
package com.renlelia.qixin.ui;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallerInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.fragment.DtmfDialogFragment;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;
import com.renlelia.qixin.ui.widget.DialerCallBar;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.Dialpad;
import com.renlelia.qixin.ui.widget.DtmfCallDialpad;
import com.renlelia.qixin.ui.widget.JeChronometer;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts at once as listener for the dial bar, the DTMF dialog, the in-call dialpad, view clicks and
 * proximity sensor events, so every callback reaches the same fields.
 */
public class InCallActivity extends JeActivity implements DialerCallBar.OnDialActionListener,
        DtmfDialogFragment.OnDtmfListener, DtmfCallDialpad.OnDialKeyListener, View.OnClickListener, SensorEventListener {

    private String TAG = InCallActivity.class.getSimpleName();

    /**
     * Explicit intent whose component is set once in the static block below; onCreate binds with
     * it, so the component must be set before any activity instance exists.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    /**
     * UI
     */
    private Animation mEnterAnimation, mExitAnimation;
    private JeChronometer mChronometer;
    private TextView mCallNumText, mCallNameText, mCallingText;
    private LinearLayout mMuteLayout, //静音
            mLoudLayout, //扬声器
            mOpenDialpad,
            mCallBtnLayout,
            mCallByGSM,
            mDialPadLayout, mBackToMainLayout, mCalleeInfoLayout;
    private RelativeLayout mCallStatusQosLayout;
    private DigitsEditText mNumEditText;
    /**
     * mAddPrefixNumStr is what makeCall dials, mDisplayNumStr is shown and used for contact
     * lookups, and mNeedPrefixNumStr holds the dialed form after special-number replacement; the
     * empty defaults let initOnService call trim() when no make-call branch assigned them.
     */
    private String mDisplayNumStr = "", mAddPrefixNumStr = "", mNeedPrefixNumStr = "", mCallNameStr, mCallUserJid, mAvatarId,
            mAvatarPath, mCallLogId;
    /**
     * -1 means no call id is known yet, and dialkeyPressed sends no DTMF while it holds; each
     * phone-listener callback overwrites it with the id the service reports.
     */
    private int mCid = -1;
    private Bitmap mAvatarBitmap;
    private ImageView mAvatarView;
    private DialingFeedback mDialFeedback;
    private DialerCallBar mDialerCallBar;
    private DtmfCallDialpad mDtmfDialPad;
    private ImageButton mDialpadBtn;
    private TextView mCallStatusQos, mCallStatusQosText, mDepartment, mPosition;

    /**
     * call reject
     */
    private static final int DIALING = 0;
    /**
     * Codes posted to mHandler and read by updateCallStatusText. Every code from
     * HANGUP_REQUEST_TERMINATED upward ends the screen, and codes 3 to 6 also show a toast first.
     */
    private static final int RINGING = 1;
    private static final int IN_CONV = 2;
    private static final int HANGUP_REQUEST_TERMINATED = 3;
    private static final int HANGUP_REQUEST_TIMEOUT = 4;
    private static final int HANGUP_CALLEE_UNAVAILABLE = 5;
    private static final int HANGUP_CALLEE_REJECT = 6;
    private static final int HANGUP_NORMAL = 7;
    private static final int HANGUP_UNKNOWN_REASON = 9;
    private static final int HANGUP_ACTION_FAIL = 10;
    private static final int HANGUP_ACTION_SUCC = 11;

    /**
     * data
     */
    private CallerInfo mCallerInfo;
    /**
     * Set by initData when the service already holds caller info; initOnService then only
     * registers listeners and neither answers nor dials.
     */
    private boolean isResumeCall;
    /**
     * mStartTime stays 0 until IN_CONV is handled, and the hangup path writes a duration of 0 in
     * that case.
     */
    private long mStartTime, mEndTime;
    private Sensor mProximitySensor;
    private SensorManager mSensorManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;
    /**
     * Only acquired and released back to back in onDestroy, which turns the screen on as the call
     * screen goes away.
     */
    private PowerManager.WakeLock mScreenOnLock = null;
    /**
     * Partial lock held from onCreate until onDestroy, keeping the CPU running for the whole call.
     */
    private PowerManager.WakeLock mLock = null;
    /**
     * Turns the screen off while something is near the proximity sensor; it is acquired in
     * onCreate and onResume and released in onPause only when nothing is near.
     */
    private PowerManager.WakeLock mProximityLock = null;
    /**
     * Updated by onSensorChanged; onPause keeps the proximity lock while this is true, so the
     * screen stays off with the phone at the ear.
     */
    private boolean isProximity = false;
    /**
     * Set by hangupCall and cleared by vibrate; onHangupFail vibrates only when the hangup did not
     * start from this screen.
     */
    private boolean isHangupCall;
    private AudioManager mAudioManager = null;
    private PowerManager mPowerManager;
    private MyUserInfoListener mUserInfoListener = new MyUserInfoListener();
    private MyMsgRemoveUserListener mMsgRemoveUserListener = new MyMsgRemoveUserListener();

    /**
     * sip service
     */
    private ICoreService mCoreService;
    private ISipPhoneManager mPhoneManager;
    private IContactManager mContactManager;
    private MySipPhoneListener mSipPhoneListener;

    /**
     * Created on the thread that builds the activity, so updateCallStatusText runs there no matter
     * which thread posts the code.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateCallStatusText(msg.what);
        }
    };

    static {
        // Binds to a fixed component in another package by name rather than by class reference.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JeLog.d(TAG, "onCreate 1");
        // Without a running core service the layout is never inflated; mNeed2Activity is reset,
        // the welcome screen opens and this activity finishes.
        if (!JeApplication.isCoreServiceRunning(this)) {
            JeApplication.mNeed2Activity = 0;
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_incall);
            mDialerCallBar = (DialerCallBar) getViewById(R.id.dialer_call_bar);
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            Log.d(TAG, "audio first setSpeakerphoneOn:false");
            // The speaker always starts off; for a resumed call initData later restores the stored
            // speaker state through hangFree.
            mAudioManager.setSpeakerphoneOn(false);
            mDialerCallBar.lightSpeakerBtn(false);

            mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // With ACQUIRE_CAUSES_WAKEUP the screen wakes when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit for a while after release.
            int flags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
            mProximityLock = mPowerManager.newWakeLock(flags, "com.renlelia.qixin.ui.InCallActivityPro");
            mLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.renlelia.qixin.ui.InCallActivityNopro");
            mScreenOnLock = mPowerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "com.renlelia.qixin.ui.InCallActivityScr");

            // Both locks count references, so every acquire needs its own release; the isHeld
            // checks in onResume and onDestroy keep the count at one.
            mLock.setReferenceCounted(true);
            mLock.acquire();
            mProximityLock.setReferenceCounted(true);
            mProximityLock.acquire();

            mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            mKeyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            // The keyguard stays disabled for the life of the activity and is re-enabled in
            // onDestroy.
            mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            if (mKeyguardLock != null) {
                mKeyguardLock.disableKeyguard();
            }

            // mBinded records whether the bind succeeded, so onDestroy unbinds only a connection
            // that exists.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        JeLog.d(TAG, "onCreate 2");
    }

    /**
     * Registers the phone, user-status and removal listeners, then answers or dials according to
     * the intent action. It runs last because it needs mCid, the number strings and mCallingText
     * from the earlier steps.
     */
    @Override
    protected void initOnService() {
        JeLog.d(TAG, "will initOnService");
        try {
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            mContactManager.addUserStatusChanged(mUserInfoListener);
            mContactManager.addMsgRemoveUserListener(mMsgRemoveUserListener);

            // A resumed call is already live, so only the listeners are re-registered here.
            if (isResumeCall) {
                JeLog.d(TAG, "isResumeCall");
                return;
            } else {
                if (getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
                    mCallingText.setText(getResources().getString(R.string.call_connecting));
                    // When the service refuses to answer, the screen closes 200 ms later through
                    // mHandler.
                    if (!mPhoneManager.answerCall(mCid)) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200);
                    }

                } else if (getIntent().getAction() != null && getIntent().getAction().equals("make_call_action")) {
                    // A failed makeCall shows a warning with the contact's work cell from the
                    // vCard, or with the display number when no work cell is known.
                    if (!mPhoneManager.makeCall(mAddPrefixNumStr.trim(), mCallNameStr, mAvatarId, mCallUserJid, mDisplayNumStr)) {
                        String phoneNum = VcardHelper.getHelperInstance(this).getWorkCellByJid(mCallUserJid);
                        String string = getResources().getString(R.string.call_not_connected);
                        DialogUtils.showWarningDialog(this, string, TextUtils.isEmpty(phoneNum) ? mDisplayNumStr : phoneNum);
                    }
                } else {
                    // Any other action, including none, shows the same warning without trying a
                    // call.
                    String phoneNum = VcardHelper.getHelperInstance(this).getWorkCellByJid(mCallUserJid);
                    String string = getResources().getString(R.string.call_not_connected);
                    DialogUtils.showWarningDialog(this, string, TextUtils.isEmpty(phoneNum) ? mDisplayNumStr : phoneNum);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        JeLog.d(TAG, "finished initOnService");
    }

    /**
     * Looks up every view and loads the fade animations used by showDialpad and closeDialpad.
     */
    @Override
    protected void initViews() {

        mEnterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_alpha);
        mExitAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_alpha);

        // The feedback object is created only once, so a second service connection reuses it and
        // only resumes it again.
        if (mDialFeedback == null) {
            mDialFeedback = new DialingFeedback(this, false);
        }
        mDialFeedback.resume();

        mChronometer = (JeChronometer) getViewById(R.id.call_time_text);

        mCallNumText = (TextView) getViewById(R.id.callee_num);
        mCallNameText = (TextView) getViewById(R.id.callee_name);
        mCallingText = (TextView) getViewById(R.id.calling);
        mAvatarView = (ImageView) getViewById(R.id.callee_avatar);
        mCallStatusQos = (TextView) getViewById(R.id.call_status_qos);
        mCallStatusQosText = (TextView) getViewById(R.id.call_status_qos_text);
        mCallStatusQosLayout = (RelativeLayout) getViewById(R.id.call_status_qos_layout);
        mDepartment = (TextView) getViewById(R.id.department);
        mPosition = (TextView) getViewById(R.id.position);

        mDialPadLayout = (LinearLayout) getViewById(R.id.dialPad_layout);
        mBackToMainLayout = (LinearLayout) getViewById(R.id.back_to_main);
        mDtmfDialPad = (DtmfCallDialpad) getViewById(R.id.dialPad);
        mNumEditText = (DigitsEditText) getViewById(R.id.num_input2);
        mMuteLayout = (LinearLayout) getViewById(R.id.mute_layout);
        mLoudLayout = (LinearLayout) getViewById(R.id.loud_layout);
        mDialpadBtn = (ImageButton) getViewById(R.id.dialpad_btn);
        mOpenDialpad = (LinearLayout) getViewById(R.id.show_dialpad);
        mCallBtnLayout = (LinearLayout) getViewById(R.id.call_btn_layout);
        mCallByGSM = (LinearLayout) getViewById(R.id.call_by_gsm);

        // For an incoming call the status line shows the calling text in the fully transparent
        // color until initOnService replaces it with the connecting text.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
            mCallingText.setText(getResources().getString(R.string.calling));
            mCallingText.setTextColor(getResources().getColor(R.color.white_transparent_all));
        }
        JeLog.d(TAG, "initView");
    }

    @Override
    protected void setListeners() {
        mDtmfDialPad.setOnDialKeyListener(this);
        mDtmfDialPad.setOnDialKeyListener(this);
        mDialerCallBar.setOnDialActionListener(this);
        mDialpadBtn.setOnClickListener(this);
        mOpenDialpad.setOnClickListener(this);
        mBackToMainLayout.setOnClickListener(this);
        mOpenDialpad.setOnClickListener(this);
        mCallByGSM.setOnClickListener(this);
    }

    @Override
    protected void initActionBar() {

    }

    /**
     * Fills number, name, jid and call id from one of three sources: caller info kept by the
     * service (a resumed call), answer-call extras, or make-call extras. It then looks up a
     * missing jid or name through VcardHelper, sets the header texts and avatar, and creates
     * mCallerInfo when none was stored.
     */
    private void initData() {
        try {
            mCallerInfo = mPhoneManager.getCallerInfo();
            if (mCallerInfo != null) {
                isResumeCall = true;
                // For a resumed call the display number and the name come from the stored caller info.
                mDisplayNumStr = mCallerInfo.getCallNum();
                mCallNameStr = mCallerInfo.getCallName();
                mCallUserJid = mCallerInfo.getCallJid();
                mCid = mCallerInfo.getCid();
                mAddPrefixNumStr = mDisplayNumStr;
                // Speaker and mute are restored from the stored state, and handleCallConnect then
                // posts IN_CONV so the chronometer continues from the stored call time.
                mDialerCallBar.lightSpeakerBtn(mCallerInfo.isSpeakerOn());
                hangFree(mCallerInfo.isSpeakerOn());
                mute(mCallerInfo.isMute());
                handleCallConnect(mCid);

                Log.d(TAG, "mCallerInfo is not null " + mCid);

            } else if (getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
                mDisplayNumStr = getIntent().getStringExtra("answercall");
                mCallNameStr = getIntent().getStringExtra("name");
                mCallUserJid = getIntent().getStringExtra("participant");
                mCallLogId = getIntent().getStringExtra("calllog_id");
                // The call id arrives with the answer intent, so initOnService can answer it
                // before any listener callback sets mCid.
                mCid = getIntent().getIntExtra("mcid", -1);
                mAddPrefixNumStr = mDisplayNumStr;

            } else if (getIntent().getAction() != null && getIntent().getAction().equals("make_call_action")) {
                mDisplayNumStr = getIntent().getStringExtra("makecall");

                // Example: "0201234-5678-90" splits into "0201234", "5678" and "90"; the dialed
                // and displayed number becomes "02012345678", and "90" is sent as DTMF after
                // connecting.
                if (mAutoCallWorkPager.isWorkPagerCell(mDisplayNumStr)) {//自动拨打pager+cell字符包含"-"
                    mDisplayNumStr = mAutoCallWorkPager.workPager;
                    mNeedPrefixNumStr = mAutoCallWorkPager.workPager;
                } else {
                    JeLog.d(TAG, "DisplayNum: " + mDisplayNumStr);
                    // 号码是否是特殊内网号，进行特殊处理
                    mNeedPrefixNumStr = PhoneUtils.replaceSpecialNum(mDisplayNumStr);
                }

                JeLog.d(TAG, "NeedPrefixNum: " + mNeedPrefixNumStr);
                // 是否始终不添加主叫前缀
                if (getIntent().getBooleanExtra("always_not_callprefix", false)) {
                    mDisplayNumStr = getIntent().getStringExtra("displayNum");
                    mCallUserJid = getIntent().getStringExtra("participant");
                    mCallNameStr = getIntent().getStringExtra("name");
                    // 不添加主叫号码前缀
                    mAddPrefixNumStr = getIntent().getStringExtra("makecall");

                } else if (getIntent().getBooleanExtra("always_add_callprefix", false)) {
                    // 添加主叫号码前缀
                    mCallUserJid = getIntent().getStringExtra("participant");
                    mCallNameStr = getIntent().getStringExtra("name");
                    // This branch and the default branch below both dial mNeedPrefixNumStr; they
                    // differ only in which extra flag chose them.
                    mAddPrefixNumStr = mNeedPrefixNumStr;

                } else {
                    mCallUserJid = getIntent().getStringExtra("participant");
                    mCallNameStr = getIntent().getStringExtra("name");
                    mAddPrefixNumStr = mNeedPrefixNumStr;
                }
            }
            JeLog.d(TAG, "AddPrefixNum: " + mAddPrefixNumStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A call without a jid is matched to a contact by its display number.
        if (TextUtils.isEmpty(mCallUserJid)) {
            mCallUserJid = VcardHelper.getHelperInstance(this).matchJidByPhoneNum(this, mDisplayNumStr);
        }

        if (TextUtils.isEmpty(mCallNameStr)) {
            // An empty jid falls back to a nickname found by number; an all-digit jid is treated
            // as a SIP number and gets no lookup; any other jid gets the nickname from its vCard.
            if (TextUtils.isEmpty(mCallUserJid) || TextUtils.isDigitsOnly(mCallUserJid)) {
                if (!TextUtils.isEmpty(mCallUserJid) && TextUtils.isDigitsOnly(mCallUserJid)) {
                    // sip calling.
                } else {
                    mCallNameStr = VcardHelper.getHelperInstance(this).matchNicknameByNumber(mDisplayNumStr,
                            this);
                }
            } else {
                mCallNameStr = VcardHelper.getHelperInstance(this).getNickNameByJid(mCallUserJid);
            }
        }

        String displayNum = PhoneUtils.replaceSipCodeFromWorkPager(this, mDisplayNumStr);
        // Still no name: it stays blank when the jid already contains the shown number, so the
        // number is not shown twice; otherwise the number becomes the name.
        if (TextUtils.isEmpty(mCallNameStr)) {
            if (mCallUserJid.contains(displayNum)) {
                mCallNameStr = "";
            } else {
                mCallNameStr = displayNum;
            }
        }
        // The number line is left blank when the shown number belongs to a SIP account.
        if (VcardHelper.getHelperInstance(this).isSipAccountExist(displayNum)) {
            mCallNumText.setText("");
        } else {
            mCallNumText.setText(displayNum);
        }
        mCallNameText.setText(mCallNameStr);

        String avatarUrl = VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mCallUserJid);

        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mCallUserJid, mCallNameStr);
        GlideImageLoader.loadCircleImage(this, mAvatarView, defAvaterDrawable, avatarUrl);

        // A fresh CallerInfo records what this screen shows; its call id may still be -1 until
        // onCallConnected sets it.
        if (mCallerInfo == null) {
            mCallerInfo = new CallerInfo();
            mCallerInfo.setCallJid(mCallUserJid);
            mCallerInfo.setCallName(mCallNameStr);
            mCallerInfo.setCallNum(mCallNumText.getText().toString());
            mCallerInfo.setCid(mCid);

        }
    }

    /**
     * Back with a live call stores the caller info in the service and finishes, so the call
     * continues without this screen. Back without a call opens the home screen instead. Every key
     * returns true, so no key reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (mCoreService.getSipPhoneManager().getCurrentCall() != null) {
                    mPhoneManager.setCallerInfo(mCallerInfo);
                    finish();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys act on the voice-call stream and show the system volume UI.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            JeLog.d(TAG, "audio KEYCODE_HEADSETHOOK");
            // The headset button always hangs up, whatever the call state.
            hangupCall();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        //锁屏时显示
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // ORs the show-when-locked flag into the existing window flags, so the flags already set
        // are kept.
        params.flags = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | params.flags);

        // The speaker button follows the real audio state, which may have changed while the screen
        // was hidden.
        if (mDialerCallBar != null && mAudioManager != null) {
            boolean isSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            mDialerCallBar.lightSpeakerBtn(isSpeakerphoneOn);
        }

        // Acquiring only when not held keeps the reference-counted lock at a single hold across
        // repeated resumes.
        if (mProximityLock != null && !mProximityLock.isHeld()) {
            mProximityLock.acquire();
            Log.d(TAG, "acquire Wakelock with proximity &  PARTIAL_WAKE_LOCK is " + mLock.isHeld());
        }
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        JeLog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        JeLog.d(TAG, "onPause");
        // The sensor is registered only between onResume and onPause, so isProximity keeps its
        // last value while paused.
        mSensorManager.unregisterListener(this);

        // When something is near at pause time, the lock stays held and the screen stays off.
        if (!isProximity) {
            if (mProximityLock != null && mProximityLock.isHeld()) {
                mProximityLock.release();
                Log.d(TAG, "release Wakelock with proximity &  PARTIAL_WAKE_LOCK is " + mLock.isHeld());
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Both locks are released only if held, which matches the single acquire that each
        // reference-counted lock holds.
        if (mLock != null && mLock.isHeld()) {
            mLock.release();
        }
        if (mProximityLock != null && mProximityLock.isHeld()) {
            mProximityLock.release();
        }

        Log.d(TAG, "acquire powerLock again...and release it soon");
        // The back-to-back acquire and release wakes the screen, and ON_AFTER_RELEASE keeps it lit
        // briefly after the call screen closes.
        if (mScreenOnLock != null) {
            mScreenOnLock.acquire();
            mScreenOnLock.release();
        }

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }

        // The listeners are removed so service callbacks no longer reach this finished activity;
        // each manager is null-checked because onCreate may have finished before the service
        // connected.
        try {
            if (mPhoneManager != null) {
                mPhoneManager.removePhoneListener(mSipPhoneListener);
            }
            mSipPhoneListener = null;
            if (mContactManager != null) {
                mContactManager.removeUserStatusChanged(mUserInfoListener);
                mContactManager.removeMsgRemoveUserListener(mMsgRemoveUserListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    /**
     * KeyEvent.getNumber maps the key code to its character (KEYCODE_5 gives '5'), and that
     * character is sent as DTMF on the given call. Nothing happens while callId is -1.
     */
    @Override
    public void OnDtmf(int callId, int keyCode, int dialTone) {
        if (mPhoneManager != null && callId != -1) {
            try {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                char nbr = event.getNumber();
                mPhoneManager.sendDtmf(callId, String.valueOf(nbr));

                if (PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this)) {
                    mDialFeedback.giveFeedback(dialTone);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        Log.d(TAG, "keyboard pressed with sound: " + PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this));
        // No tone plays for TONE_NONE keys or when the keyboard-sound preference is off, but the
        // digit is still sent.
        if (dialTone != Dialpad.TONE_NONE && PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this)) {
            mDialFeedback.giveFeedback(dialTone);
        }
        dialkeyPressed(keyCode);
    }

    /**
     * Echoes the key into the visible digit field, then sends the same digit as DTMF on the
     * current call once mCid is known.
     */
    private void dialkeyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mNumEditText.onKeyDown(keyCode, event);
        if (mPhoneManager != null && mCid != -1) {
            try {
                mPhoneManager.sendDtmf(mCid, String.valueOf(event.getNumber()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the mute state in mCallerInfo so a resumed screen restores it. The service receives
     * a receive level of 0.0 when muted and 1.0 otherwise.
     */
    @Override
    public void mute(boolean isMuteMode) {
        try {
            mCallerInfo.setIsMute(isMuteMode);
            mPhoneManager.setConfAdjustRxLevel(isMuteMode ? 0.0F : 1.0F);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the speaker choice in mCallerInfo before passing it to the service, so a resumed
     * screen can restore it.
     */
    @Override
    public void hangFree(boolean isSpeakerMode) {

        try {
            mCallerInfo.setIsSpeakerOn(isSpeakerMode);
            mPhoneManager.setSpeakerMode(isSpeakerMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both results post HANGUP_ACTION_SUCC, so the screen tears down and finishes whether or not
     * the service reports success; only a RemoteException leaves the screen open.
     */
    void hangupCall() {
        isHangupCall = true;
        JeLog.d(TAG, "UI hangupCall");
        try {
            if (mPhoneManager.hangupCall(mCid)) {
                Message msg = mHandler.obtainMessage();
                msg.what = HANGUP_ACTION_SUCC;
                mHandler.sendMessage(msg);
            } else {
                JeLog.d(TAG, "UI hangupCall fail, but activity is finish");
                Message msg = mHandler.obtainMessage();
                msg.what = HANGUP_ACTION_SUCC;
                mHandler.sendMessage(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is made visible when the enter animation starts, and onClick also sets it visible
     * at once.
     */
    void showDialpad() {
        mDialPadLayout.startAnimation(mEnterAnimation);
        mEnterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDialPadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
    }

    /**
     * Clears the typed digits, then hides the layout only when the exit animation ends, so the
     * fade stays visible.
     */
    void closeDialpad() {
        mNumEditText.setText("");
        mDialPadLayout.startAnimation(mExitAnimation);
        mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialPadLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The call keeps running in the service; the stored caller info lets a later instance
            // resume it.
            case R.id.back_to_main:
                try {
                    mPhoneManager.setCallerInfo(mCallerInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                finish();
                break;

            case R.id.show_dialpad:

                // Toggles between the caller view and the keypad view; the button background shows
                // which one is open.
                if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                    closeDialpad();

                    mCallNameText.setVisibility(View.VISIBLE);
                    mNumEditText.setVisibility(View.GONE);
                    mCallBtnLayout.setVisibility(View.VISIBLE);
                    mChronometer.setVisibility(View.VISIBLE);
                    mNumEditText.setVisibility(View.GONE);
                    mCallByGSM.setVisibility(View.VISIBLE);
                    mOpenDialpad.setBackgroundResource(R.drawable.btn_keyboard_n);

                } else {
                    showDialpad();

                    mDialPadLayout.setVisibility(View.VISIBLE);
                    mCallNameText.setVisibility(View.GONE);
                    mNumEditText.setVisibility(View.VISIBLE);
                    mCallBtnLayout.setVisibility(View.GONE);
                    mChronometer.setVisibility(View.GONE);
                    mNumEditText.setVisibility(View.VISIBLE);
                    mCallByGSM.setVisibility(View.GONE);
                    mOpenDialpad.setBackgroundResource(R.drawable.btn_keyboard_s);
                }

                break;

            case R.id.call_by_gsm:
                // Places a cellular call to the contact's work cell, then hangs up the VoIP call,
                // which also finishes this screen.
                PhoneUtils.callPhone(InCallActivity.this, VcardHelper.getHelperInstance(InCallActivity.this)
                        .getWorkCellByJid(mCallUserJid));
                hangupCall();
                break;

            case R.id.dialpad_btn:
                JeLog.d(TAG, "click button hangupCall");
                hangupCall();

                break;
        }
    }

    //*********************************SensorEventListener************************************************

    private void vibrate() {
        // Vibrates for 100 ms and clears isHangupCall, so a later failure from this screen's own
        // hangup does not vibrate again.
        Vibrator mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(100);

        isHangupCall = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Near means the reading is below the sensor's maximum range: on a sensor with a range of
        // 5.0, a reading of 0.0 is near and 5.0 is far.
        isProximity = ((event.values[0]) < (event.sensor.getMaximumRange()));
        Log.d(TAG, "Proximity:" + isProximity);
    }

    //***********************************************Service*******************************************************************
    private boolean mBinded = false;
    /**
     * Shared by bindService in onCreate and unbindService in onDestroy; the same object must be
     * passed to both.
     */
    private final ServiceConnection mServConn = new MyServiceConnection();

    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A core service that is bound but not started sends the user to the welcome
                // screen, and this activity finishes without building the call UI.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(InCallActivity.this, WelcomeActivity.class));
                    finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }

                mPhoneManager = mCoreService.getSipPhoneManager();
                mContactManager = mCoreService.getContactManager();

            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }

            // Views come first because initData writes to them, and initOnService comes last
            // because it dials or answers with the data that initData resolved.
            initViews();
            setListeners();
            initData();
            initOnService();
        }

        /**
         * Does nothing, so the manager proxies keep pointing at the lost service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Any change in the user's status, whatever the new value, hangs up the call.
     */
    private class MyUserInfoListener extends UserInfoListener {
        @Override
        public void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException {
            JeLog.d(TAG, "user status changed hangupCall newStatus " + newStatus);
            hangupCall();
        }
    }

    /**
     * A user-removal message hangs up the call and so closes this screen.
     */
    private class MyMsgRemoveUserListener extends MsgRemoveUserListener {
        @Override
        public void onRemoveUserMsg(String tenementId, String tenementName, String adminName) throws RemoteException {
            JeLog.d(TAG, "user was removed ");
            hangupCall();
        }
    }

    /**
     * Each callback stores the reported call id in mCid, and most post a status code to mHandler
     * for the thread that created it.
     */
    private class MySipPhoneListener extends SipPhoneListener {

        //被叫构造
        //来电
        @Override
        public void onIncomingCall(int id) throws RemoteException {
            // An incoming call only records its id; answering is started by initOnService.
            mCid = id;
            JeLog.d(TAG, "onIncomingCall, mCid: " + mCid);
        }

        //主叫构造
        @Override
        public void onCallOut(int id) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCallOut, mCid: " + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = DIALING;
            mHandler.sendMessage(msg);
        }

        //主叫构造
        @Override
        public void onCalleeRinging(int id) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCalleeRinging mCid:" + mCid);

            Message msg = mHandler.obtainMessage();
            msg.what = RINGING;
            mHandler.sendMessage(msg);
        }

        //被叫构造
        //cancel呼叫
        @Override
        public void onCallerRequestTerminated(int id, int callType) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCallerRequestTerminated mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_REQUEST_TERMINATED;
            mHandler.sendMessage(msg);
        }

        //主叫构造
        @Override
        public void onCallerRequestTimeout(int id) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCallerRequestTimeout mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_REQUEST_TIMEOUT;
            mHandler.sendMessage(msg);
        }

        //主叫构造
        @Override
        public void onCalleeTemporarilyUnavailable(int id) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCalleeTemporarilyUnavailable mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_CALLEE_UNAVAILABLE;
            mHandler.sendMessage(msg);
        }

        //主叫构造
        @Override
        public void onCalleeRejected(int id) throws RemoteException {
            mCid = id;
            JeLog.d(TAG, "onCalleeRejected mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_CALLEE_REJECT;
            mHandler.sendMessage(msg);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onCallConnected(int id, long callLogId) throws RemoteException {
            // The call log id kept here is the row whose duration updateCallDuration sets on
            // hangup.
            mCid = id;
            mCallLogId = String.valueOf(callLogId);
            mCallerInfo.setCid(mCid);
            JeLog.d(TAG, "onCallConnected mCid:" + mCid + " mCallLogId:" + mCallLogId);
            handleCallConnect(mCid);
        }

        @Override
        public void onCallEnd(int clid) throws RemoteException {
            JeLog.d(TAG, "onCallEnd");
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_NORMAL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallDisconnElse(int clid) throws RemoteException {
            JeLog.d(TAG, "onCallDisconnElse");
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_UNKNOWN_REASON;
            mHandler.sendMessage(msg);
        }

        /**
         * Only logs, so the screen stays open after a failed answer.
         */
        @Override
        public void onAnswerFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onAnswerFail");
        }

        @Override
        public void onHangupFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onHangupFail");
            // A vibration signals a failed hangup that did not start from this screen.
            // HANGUP_ACTION_FAIL is posted either way, and it closes the screen.
            if (!isHangupCall) {
                vibrate();
            }
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_ACTION_FAIL;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Turns a status code into UI changes. DIALING and RINGING show the status row in white,
     * IN_CONV starts the chronometer and in-call controls, and every hangup code writes the call
     * duration, resets the service state and finishes.
     */
    private void updateCallStatusText(int status) {
        JeLog.d(TAG, "updateCallStatusText, what:" + status);
        if (status == HANGUP_REQUEST_TERMINATED) {
            Toast.makeText(InCallActivity.this, R.string.dial_cancel, 1).show();
        } else if (status == HANGUP_REQUEST_TIMEOUT) {
            Toast.makeText(InCallActivity.this, R.string.dial_timeout, 1).show();
        } else if (status == HANGUP_CALLEE_UNAVAILABLE) {
            Toast.makeText(InCallActivity.this, R.string.call_cannot_reached, 1).show();
        } else if (status == HANGUP_CALLEE_REJECT) {
            Toast.makeText(InCallActivity.this, R.string.call_refused, 1).show();
        }

        // DIALING and RINGING give the same layout; only the code sent differs.
        switch (status) {
            case DIALING:
                mCallStatusQosLayout.setVisibility(View.VISIBLE);
                mCallStatusQos.setTextColor(Color.WHITE);
                mCallStatusQosText.setTextColor(Color.WHITE);
                mCallNumText.setTextColor(Color.WHITE);
                mDepartment.setTextColor(Color.WHITE);
                mPosition.setTextColor(Color.WHITE);
                break;

            case RINGING:
                mCallStatusQosLayout.setVisibility(View.VISIBLE);
                mCallStatusQos.setTextColor(Color.WHITE);
                mCallStatusQosText.setTextColor(Color.WHITE);
                mCallNumText.setTextColor(Color.WHITE);
                mDepartment.setTextColor(Color.WHITE);
                mPosition.setTextColor(Color.WHITE);
                break;

            case IN_CONV:
                mChronometer.setVisibility(View.VISIBLE);
                mCallStatusQosLayout.setVisibility(View.VISIBLE);
                mBackToMainLayout.setVisibility(View.VISIBLE);
                // mStartTime marks the moment this screen saw the connection; the duration written
                // on hangup runs from the stored call time.
                mStartTime = new Date().getTime();
                mCallingText.setVisibility(View.INVISIBLE);
                mChronometer.setVisibility(View.VISIBLE);
                mCallStatusQos.setTextColor(Color.DKGRAY);
                mCallStatusQosText.setTextColor(Color.DKGRAY);
                mCallNumText.setTextColor(Color.DKGRAY);
                mDepartment.setTextColor(Color.DKGRAY);
                mPosition.setTextColor(Color.DKGRAY);
                mChronometer.setBase(SystemClock.elapsedRealtime());
                // The chronometer resumes from the stored call time: with a stored time of 1000000
                // and mStartTime 1030000 it starts at 30000 ms. A first connection starts at zero
                // and stores mStartTime as the call time.
                mChronometer.setMsElapsed(mCallerInfo.getCallTime() == 0 ? 0 : (mStartTime - mCallerInfo.getCallTime()));
                if (mCallerInfo.getCallTime() == 0) {
                    mCallerInfo.setCallTime(mStartTime);
                }

                // Each tick posts a quality query for mCid. Values 1 to 3 show the good, general
                // and bad texts, and 0 or any other value shows the default text.
                mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int qos = NativeSipPhone.JNI_GetVoipNetQuality(mCid);
                                switch (qos) {
                                    case 0:
                                        mCallStatusQos.setText(getResources().getString(R.string.qos_default));
                                        break;
                                    case 1:
                                        mCallStatusQos.setText(getResources().getString(R.string.qos_good));
                                        break;
                                    case 2:
                                        mCallStatusQos.setText(getResources().getString(R.string.qos_general));
                                        break;
                                    case 3:
                                        mCallStatusQos.setText(getResources().getString(R.string.qos_bad));
                                        break;
                                    default:
                                        mCallStatusQos.setText(getResources().getString(R.string.qos_default));
                                        break;
                                }
                            }
                        });
                    }
                });

                mChronometer.start();
                Log.d(TAG, "mStartTime " + mStartTime + " getCallTime " + mCallerInfo.getCallTime() + " " + SystemClock.elapsedRealtime());

                mMuteLayout.setVisibility(View.VISIBLE);
                mLoudLayout.setVisibility(View.VISIBLE);
                mOpenDialpad.setVisibility(View.VISIBLE);
                mCallByGSM.setVisibility(View.VISIBLE);
                break;

            // Every ending code shares this teardown, so adding a new ending code only needs a
            // case label here.
            case HANGUP_NORMAL:
            case HANGUP_REQUEST_TERMINATED:
            case HANGUP_REQUEST_TIMEOUT:
            case HANGUP_CALLEE_UNAVAILABLE:
            case HANGUP_CALLEE_REJECT:
            case HANGUP_UNKNOWN_REASON:
            case HANGUP_ACTION_FAIL:
            case HANGUP_ACTION_SUCC:

                mCallStatusQosLayout.setVisibility(View.INVISIBLE);
                mChronometer.setOnChronometerTickListener(null);
                // Duration example: call time 1000000 and end time 1090000 record "90000". A call
                // never seen connected (mStartTime 0) records "0".
                mEndTime = new Date().getTime();
                mChronometer.stop();
                mChronometer.setVisibility(View.GONE);
                // Cancels an extension DTMF that is still pending when the call ends within 13
                // seconds of connecting.
                if (mDtmfTimer != null) {
                    mDtmfTimer.cancel();
                }

//              此处不管呼叫记录写入成功与否，都finish
                CallLogHelper.getHelperInstance(this).updateCallDuration(mCallLogId,
                        String.valueOf(mStartTime == 0 ? 0 : mEndTime - mCallerInfo.getCallTime()));

                // Ringing and vibration are stopped, and the stored caller info is cleared so the
                // next call screen does not resume this call.
                try {
                    if (mPhoneManager != null) {
                        mPhoneManager.stopRingAndVibrate();
                        mPhoneManager.setCallerInfo(null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                finish();
                JeLog.d(TAG, "hangup, finish activity");
                break;
        }
    }

// **************************************************** private funs*************************************************************

    private void handleCallConnect(final int callId) {
        // For a number with an extension, the extension digits are sent as DTMF 13 seconds after
        // connecting, from the Timer's own thread and not the UI thread. Then the Wi-Fi sleep
        // policy is checked and IN_CONV is posted.
        if (mAutoCallWorkPager.isCallDtmf) {//自动拨打转分机为true
            mDtmfTimer = new Timer();
            mDtmfTimer.schedule(new TimerTask() {
                @Override
                public void run() {//延时呼叫cell
                    try {
                        mPhoneManager.sendDtmf(callId, String.valueOf(mAutoCallWorkPager.cell));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, 13000L);
        }
        ContentResolver resolver = getContentResolver();
        // Below API 17 the system Wi-Fi sleep policy is written as never-sleep; from API 17 on,
        // the global setting is only read and logged when it differs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int currentSetting = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, 0);
            android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);

            if ((PrefUtils.getWifiProcotolModeFromPreferece(this)) == 0 && 2 != currentSetting) {
                android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
            }
        } else {
            int currentSetting = Settings.Global.getInt(resolver, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != currentSetting) {
                JeLog.d(TAG, "WIFI_SLEEP_POLICY is not WIFI_SLEEP_POLICY_NEVER : " + currentSetting);
            }
        }

        Message msg = mHandler.obtainMessage();
        msg.what = IN_CONV;
        mHandler.sendMessage(msg);
    }

    /**
     * Filled by initData through isWorkPagerCell and read by handleCallConnect to decide on the
     * delayed DTMF.
     */
    private AutoCallWorkPagerCell mAutoCallWorkPager = new AutoCallWorkPagerCell();
    /**
     * Created only when extension dialing is needed, so the teardown path checks it for null
     * before cancelling.
     */
    private Timer mDtmfTimer;

    /**
     * Holds the split parts of a number written as digits with "-" separators: everything before
     * the last dash is dialed, and the last part is sent later as DTMF.
     */
    class AutoCallWorkPagerCell {
        public int type;
        public boolean isCallDtmf;//是否自动dtmf，标识pager+cell
        public String workPager = "", cell = "";
        public String callPhone;

        /**
         * Returns true when the string contains "-" and sets isCallDtmf to match. Empty parts are
         * skipped: "12--34" gives workPager "12" and cell "34". workPager is appended to starting
         * from its value before the call.
         */
        public boolean isWorkPagerCell(String makeCallStr) {//true 表示+分机的自动拨打；
            boolean isType = true;
            if (makeCallStr.contains("-")) {
                callPhone = makeCallStr;
                String[] temp = makeCallStr.split("-");

                cell = temp[temp.length - 1];

                for (int i = 0; i < temp.length - 1; i++) {
                    if (temp[i] != null && !temp[i].equals("")) {
                        workPager += temp[i];
                    }
                }
                isCallDtmf = true;
            } else {
                isCallDtmf = false;
                isType = false;
            }
            return isType;
        }
    }

}
