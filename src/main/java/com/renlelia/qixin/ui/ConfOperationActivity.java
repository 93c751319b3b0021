/*
 * Runs a conference screen that binds to a remote core service and then shows one of three
 * fragments (history, confirm or control), chosen by the view mode in the launching intent.
 * Service callbacks arrive on four listener objects and are turned into integer message codes
 * posted to mHandler, which does the UI work. mConfMembersList is shared by reference with all
 * three fragments. Besides real members, it holds placeholder entries whose jid is "add_btn" or
 * "del_btn", and most loops skip these. Nothing beyond binding happens in onCreate:
 * onServiceConnected runs initOnService, initActionBar, sortMembersList and initViews in that
 * order before choosing the fragment, and onDestroy reverses the setup unless the user left for
 * the main screen.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.conference.ConfConfirmFragment;
import com.renlelia.qixin.ui.conference.ConfControlFragment;
import com.renlelia.qixin.ui.conference.ConfHistoryFragment;
import com.renlelia.qixin.ui.dialog.ConfirmDialogClickListener;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.dialog.DoneDialog;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.ui.listener.ConferenceCallListener;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.StringUtils;

@SuppressLint("NewApi")
public class ConfOperationActivity extends JeActivity implements ConfirmDialogClickListener, View.OnClickListener {

	/**
	 * Intent extra key read in onCreate into mViewMode; its values are the CONF_VIEW_STATUS
	 * constants below, and a missing extra leaves -1, which matches no case in onServiceConnected.
	 */
	public static final String FLAG_VIEW_MODE = "view_flag";

	/**
	 * Intent extra key read in onNewIntent to decide whether the new intent adds picked members or
	 * relaunches the screen in the in-call mode.
	 */
	public static final String PICK_FROM_WHERE = "pick_from_where";

	public static final String IS_FROM_HISTORY = "is_from_history";

	/**
	 * History mode: onServiceConnected shows the history fragment, hides the overflow button and
	 * titles the bar with the conference title.
	 */
	public static final int CONF_VIEW_STATUS_HISTORY = 0;

	public static final int CONF_VIEW_STATUS_IN = 1;

	public static final int CONF_VIEW_STATUS_JOIN = 2;

	/**
	 * Confirm mode: shows the confirm fragment, where the member list can be edited before
	 * beginConf is called.
	 */
	public static final int CONF_VIEW_STATUS_CONFIRM = 3;

	/**
	 * In-call mode: shows the control fragment and answers call mCid once the service is
	 * connected; endConfSucc never skips its work in this mode.
	 */
	public static final int CONF_VIEW_STATUS_INCALL = 4;

	/**
	 * Set by CallBackTask before it asks the service to call the user back into an existing
	 * conference.
	 */
	public static final int CONF_VIEW_STATUS_REJOIN = 5;

	/**
	 * Used when returning from the main screen to a running conference: like in-call mode, but no
	 * call is answered.
	 */
	public static final int CONF_BACK_TO_MAIN = 6;

	private static final String TAG = ConfOperationActivity.class.getSimpleName();

	/**
	 * Listener objects are kept in fields so that onDestroy can pass the same instances to the
	 * matching remove calls.
	 */
	private MyConnectionListener mConnectionListener = new MyConnectionListener();

	private MyConferenceListener mConferenceListener = new MyConferenceListener();

	private MyConferenceOverListener mConferenceOverListener = new MyConferenceOverListener();

	private MyConferenceCallListener mConferenceCallListener = new MyConferenceCallListener();

	/**
	 * Progress dialog fragment shown by BeginConfAsyncTask; it is dismissed when that task ends or
	 * when message 302 arrives.
	 */
	private DoingDialog mDoingDialog;

	private DoneDialog mDoneDialog;

	/**
	 * Progress dialog shown while FinishConfAsyncTask waits for the service.
	 */
	private Dialog mProgressDialog;

	/**
	 * Held in a field so that both buttons of the connection-lost dialog can dismiss it.
	 */
	private Dialog mConnectionBreakDialog;

	private BeginConfAsyncTask mBeginConfAsyncTask;

	private FinishConfAsyncTask mFinishConfAsyncTask;

	private Resources mRes;

	private int mViewMode = -1;

	/**
	 * SIP call id of the conference call, -1 when none; it comes from the intent extra "cid" or
	 * from onConferenceCall.
	 */
	private int mCid = -1;

	/**
	 * Member id of the chairman, captured from status notifications whose SIP account equals the
	 * chairman vcard's; the exit button of the connection-lost dialog hangs up this member.
	 */
	private int mMemberId = -1;

	private String mConfSN = "";

	/**
	 * Elapsed conference time in seconds; onConferenceStatusNotify adds it times 1000 to the start
	 * time to get an end time in milliseconds.
	 */
	public long mConfChronometer = 0L;

	private String mConfId = "";

	private String mChairMan = "";

	private Vcard mChairmanVcard;

	/**
	 * Starts as a CopyOnWriteArrayList, so removing entries while a for-each loop runs over it
	 * (status 5 notifications, reSetMembersData) does not throw. initOnService and
	 * GetConfMembersTask later replace it with lists from the service.
	 */
	private List<ConfMemberInfo> mConfMembersList = new CopyOnWriteArrayList<ConfMemberInfo>();

	private GetConfMembersTask mConfMembersTask = new GetConfMembersTask();

	private ConferenceProperty mProperty;

	private Conference mConference;

	private AudioManager mAudioManager;

	private BroadcastReceiver mHeadSetPlugReceiver;

	private KeyguardManager mKeyguardManager;

	private KeyguardManager.KeyguardLock mKeyguardLock;

	private CallProximityManager mProximityManager;

	/**
	 * When set, onDestroy only clears it and skips the teardown of the keyguard, proximity
	 * tracking, tasks, listeners, binding and receiver.
	 */
	private boolean mFinishFlag = false;

	/**
	 * Static so it outlives this activity: backToMain stores the conference id here, and a later
	 * instance started without a "conference" extra uses it to find the conference in the
	 * service's list.
	 */
	private static String BACKCONFID = "";

	private boolean isContainAddBtn = false;

	private boolean isContainDelBtn = false;

	/**
	 * Set by backToMain; while true, onDestroy keeps the call, serial, version, notification and
	 * the control fragment's static mute, speaker and time values, because the conference goes on.
	 */
	private boolean isBackToMain = false;

	/**
	 * Set to null once the call notification has been cancelled, so the null checks on the later
	 * exit paths cancel it only once.
	 */
	private ResidentInfo mResidentInfo = new ResidentInfo();

	/**
	 * True while this screen considers itself in a conference; it decides how keys behave, whether
	 * endConfSucc runs, and whether a lost connection shows a dialog.
	 */
	public boolean mIsInConference = false;

	public boolean mIsSpeakerOn = true;

	/**
	 * When true at teardown, clearCheck also clears the service's member list; it is reset to
	 * false afterwards.
	 */
	public boolean mIsFishConf = false;

	/**
	 * Read from the intent only in history and back-to-main modes. When true, the conference, its
	 * chairman and its members come from the passed conference instead of the local user.
	 */
	public boolean isFromConfList = false;

	private RelativeLayout mConfActionBar;

	private ProgressLayout mProgressLayout;

	private FrameLayout mConfConfirmFrame;

	private FrameLayout mConfHistoryFrame;

	private FrameLayout mConfControlFrame;

	private TextView mConfHeadTitleText;

	private ConfConfirmFragment mConfConfirmFragment;

	private ConfHistoryFragment mConfHistoryFragment;

	private ConfControlFragment mConfControlFragment;

	private ICoreService mCoreService;

	private IConferenceManager mConferenceManager;

	private IContactManager mContactManager;

	private ISipPhoneManager mSipPhoneManager;

	private IXmppConnection mXmppConnection;

	/**
	 * Explicit component intent for the core service, used by both bindService calls.
	 */
	private final static Intent CORE_SERVICE_INTENT = new Intent();

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
	}

	private final ServiceConnection mServiceConnection = new MyServiceConnection();

	/**
	 * Result of the last bindService call; onResume rebinds while it is false, and onDestroy
	 * unbinds only while it is true.
	 */
	private boolean mBinded = false;

	/**
	 * Gets call events from the SIP manager on the caller's thread and posts them to mHandler, so
	 * answering and fragment refreshes run on the main thread.
	 */
	private class MyConferenceCallListener extends ConferenceCallListener {

		@Override
		public void onConferenceCall(int cid, int memberId) throws RemoteException {
			Log.d(ConfOperationActivity.TAG, "onConferenceCall cid " + cid);
			// Stored before the message is posted, because case 301 answers whichever call id mCid
			// holds when the message is handled.
			mCid = cid;
			Message msg = mHandler.obtainMessage();
			msg.what = 301;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onConferenceReject() throws RemoteException {
			Log.d(ConfOperationActivity.TAG, "onConferenceReject");
			Message msg = mHandler.obtainMessage();
			msg.what = 305;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Orderly closes and closes on error are handled alike: both post 206, which shows the
	 * connection-lost dialog only while in a conference.
	 */
	private class MyConnectionListener extends ConnectionListener {

		@Override
		public void connectionClosed() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = 206;
			mHandler.sendMessage(msg);
		}

		@Override
		public void connectionClosedOnError(int reasonCode) throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = 206;
			mHandler.sendMessage(msg);
		}

		@Override
		public void reconnectionSuccessful() throws RemoteException {
			// After a reconnect, the conference is restored through message 202 only if this
			// screen is in a conference and the service still holds a serial.
			if (mIsInConference && !TextUtils.isEmpty(mConferenceManager.getConfSN())) {
				Message msg = mHandler.obtainMessage();
				msg.what = 202;
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Receives conference events from the conference manager, updates the shared member list in
	 * place and posts the messages that refresh or close the screen.
	 */
	private class MyConferenceListener extends ConferenceListener {

		@Override
		public void onConferenceConnectNotify(int notify) throws RemoteException {
			JeLog.d(TAG, "[Conference Log] ConferenceConnectNotify" + notify);
			// Notify value 1 while in a conference takes the same restore path (202) as a
			// successful reconnect.
			if (notify == 1 && mIsInConference) {
				Message msg = mHandler.obtainMessage();
				msg.what = 202;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onConfMemberStatusNty(final ConfMemberInfo memberInfo, final String serialNum, String onLine) throws RemoteException {
			// serialNum 会议串号
			JeLog.d(TAG, "[Conference Log] confSerial:" + serialNum + " onLine:" + onLine + " account:" + memberInfo.getSip() + " phone:" + memberInfo.getPhone().getPhoneNum() + " memberId:"
					+ memberInfo.getMemberId() + " role:" + memberInfo.getRole() + " status:" + memberInfo.getStatus() + " isInConference:" + mIsInConference + " " + memberInfo.getVersion() + " errorCode "
					+ memberInfo.getErrorCode());
			// For a notice about the local user with status 1 and error code 4 or 0,
			// mIsInConference is set true first so that endConfSucc passes its guard and posts
			// 302, which closes the screen.
			if (memberInfo.getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
				if (memberInfo.getStatus() == 1) {
					if (memberInfo.getErrorCode() == 4 || memberInfo.getErrorCode() == 0) {
						mIsInConference = true;
						endConfSucc(getResources().getString(R.string.conf_exit));
					}
				}

			}

			if (memberInfo.getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
				// For the local user with error code 1, the member is hung up on the conference
				// side, the SIP call is hung up on the main looper, and the SIP manager is marked
				// for rejoining.
				if (memberInfo.getErrorCode() == 1) {
					mConferenceManager.confMemberHangUp(memberInfo.getMemberId());
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								mSipPhoneManager.hangupCall(mCid);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
					mSipPhoneManager.setReJionConf(true);
					mIsInConference = true;
				}
			}
			// Tracks the chairman's member id whenever a notice carries the chairman's SIP
			// account.
			if (memberInfo.getSip() != null && null != mChairmanVcard) {
				if (memberInfo.getSip().equals(mChairmanVcard.getSipAccount().getPhoneNum())) {
					mMemberId = memberInfo.getMemberId();
				}
			}
			// A notice is ignored when this screen is not in a conference and the service holds
			// neither a current nor a rejoin serial.
			if ((!mIsInConference && TextUtils.isEmpty(mConferenceManager.getConfSN()) && TextUtils.isEmpty(mConferenceManager.getReJoinConfSN()))) {
				JeLog.d(TAG, "will return ");
			} else if ((mConferenceManager.getConfSN().equals(serialNum) || mConferenceManager.getReJoinConfSN().equals(serialNum))) {
				boolean isSame = false;
				String ntxUser = PrefUtils.getSipAccountFromPreference(ConfOperationActivity.this);
				String myPhoneNum = "";
				for (ConfMemberInfo info : mConfMembersList) {
					if (info.getJid().equals("add_btn") || info.getJid().equals("del_btn")) {
						continue;
					}
					isSame = false;
					if (info.getJid() != null && info.getJid().equals(mCoreService.getXmppConnection().getBareXmppUser())) {
						myPhoneNum = info.getPhone().getPhoneNum();
					}
					Log.d(TAG, "step 0 members sipAccount " + memberInfo.getSip() + " phoneNum " + memberInfo.getPhone().getPhoneNum() + "status is " + memberInfo.getStatus() + " sip " + info.getSip()
							+ " info getPhoneNum " + info.getPhone().getPhoneNum());

					// Because && binds tighter than ||, an entry matches either by equal member
					// id, or, while it has no id yet (-1), by equal phone number. Example: a local
					// entry with id -1 and phone 100, and a notice for phone 100 with id 7: they
					// match, the entry takes id 7, and later notices match it by id.
					if (info.getMemberId() == -1 && info.getPhone().getPhoneNum().equals(memberInfo.getPhone().getPhoneNum()) || info.getMemberId() == memberInfo.getMemberId()) {
						Log.d(TAG,
								"step 1 members sipAccount " + memberInfo.getSip() + " phoneNum " + memberInfo.getPhone().getPhoneNum() + "status is " + memberInfo.getStatus() + " info getPhoneNum "
										+ info.getPhone().getPhoneNum() + " " + info.getMemberId());
						isSame = true;
						if (!TextUtils.isEmpty(memberInfo.getJid())) {
							info.setJid(memberInfo.getJid());
						}
						JeLog.d(TAG, "memberInfo.getVersion " + memberInfo.getVersion() + " " + mConferenceManager.getVersion());
						// The status is copied only when the notice's version is not older than
						// the stored version, so a late notice cannot roll a status back. Example:
						// stored 5 and notice 4 leaves the status as it is, but role, number and
						// name below are still copied.
						if (memberInfo.getVersion() >= mConferenceManager.getVersion()) {
							mConferenceManager.setVersion(memberInfo.getVersion());
							info.getPhone().setStatus(memberInfo.getStatus());
						}

						info.getPhone().setRole(memberInfo.getRole());
						info.getPhone().setMemberId(memberInfo.getMemberId());
						info.getPhone().setPhoneNum(memberInfo.getPhone().getPhoneNum());
						info.setErrorCode(memberInfo.getErrorCode());
						info.setSip(memberInfo.getSip());
						info.setMobile(memberInfo.getMobile());
						info.setMemberId(memberInfo.getMemberId());
						info.setRole(memberInfo.getRole());
						// Uses the server's name when present, else the contact nickname found by
						// phone number.
						if (!TextUtils.isEmpty(memberInfo.getName())) {
							info.setName(memberInfo.getName());
						} else {
							String name = VcardHelper.getHelperInstance(ConfOperationActivity.this).matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(), ConfOperationActivity.this);
							info.setName(name);
						}
						/* 成员离会 从成员列表中移除 */
						if (memberInfo.getStatus() == 5) {
							mConfMembersList.remove(info);
						}
						break;
					}

				}

				// A notice that matched no entry adds a new member unless it is a leave notice, so
				// members that already left are not added.
				if (!isSame && memberInfo.getStatus() != 5) {
					/* 列表中没有该成员，作为新成员加入 */
					String jid = memberInfo.getJid();
					// The jid falls back first to a contact lookup by phone number, then to
					// "OutPhone_" plus an id from the preferences, so the new entry never has an
					// empty jid.
					if (TextUtils.isEmpty(jid)) {
						jid = VcardHelper.getHelperInstance(ConfOperationActivity.this).matchJidByPhoneNum(ConfOperationActivity.this, memberInfo.getPhone().getPhoneNum());
					}

					if (TextUtils.isEmpty(jid)) {
						jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(ConfOperationActivity.this);
					}

					String name = memberInfo.getName();
					if (TextUtils.isEmpty(name)) {
						name = VcardHelper.getHelperInstance(ConfOperationActivity.this).matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(), ConfOperationActivity.this);
					}
					memberInfo.setJid(jid);
					memberInfo.setName(name);
					memberInfo.getPhone().setStatus(memberInfo.getStatus());
					memberInfo.getPhone().setRole(memberInfo.getRole());
					memberInfo.getPhone().setMemberId(memberInfo.getMemberId());
					// Role 2 maps to 1 on the member entry and any other role maps to 0, while the
					// phone object keeps the raw role set above. Example: role 2 gives an entry
					// role of 1 and a phone role of 2.
					memberInfo.setRole(memberInfo.getRole() == 2 ? 1 : 0);
					mConfMembersList.add(memberInfo);
				}

				// In in-call mode a notice about the local SIP account can end the screen or just
				// save, and both branches return before the list is sorted and refreshed.
				if (mViewMode == CONF_VIEW_STATUS_INCALL) {
					if (ntxUser.equals(memberInfo.getSip()) && memberInfo.getStatus() == 0 && ntxUser.equals(memberInfo.getPhone().getPhoneNum())) {
						String endTime = String.valueOf(new Date().getTime());
						mCoreService.getConferenceManager().fireConferenceSavedListener();
						endConfSucc(getResources().getString(R.string.conf_ended));
						return;
					} else if (ntxUser.equals(memberInfo.getSip()) && memberInfo.getStatus() == 5 && myPhoneNum.equals(memberInfo.getPhone().getPhoneNum())) {
						// 本人离会
						mCoreService.getConferenceManager().fireConferenceSavedListener();
						return;
					}
				}
				// Chairman first and the placeholders last before posting 200, which refreshes the
				// control fragment on the main thread; the online value rides along in msg.obj.
				sortMembersList2();
				Message msg = mHandler.obtainMessage();
				msg.what = 200;
				msg.obj = onLine;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onConferenceStatusNotify(String confSerial, String confId, int status) throws RemoteException {
			JeLog.d(TAG, "[Conference Log] receive finish message and confSerial is " + confSerial + " confId is " + confId + " " + mIsInConference + " state " + status + " mViewMode " + mViewMode);
			// The serial may equal either the current or the rejoin serial; status 0 here fires
			// the service's saved listener.
			if (mViewMode == CONF_VIEW_STATUS_INCALL && (confSerial.equals(mConferenceManager.getConfSN()) || confSerial.equals(mConferenceManager.getReJoinConfSN())) && status == 0) {
				Conference conf = new Conference();
				conf.setConfSerial(mConferenceManager.getConfSN());
				conf.setStatus(3);
				// Long.parseLong throws NumberFormatException if the start time is not a plain
				// decimal number.
				conf.setEndTime(String.valueOf(Long.parseLong(mConference.getStartTime()) + mConfChronometer * 1000));
				mCoreService.getConferenceManager().fireConferenceSavedListener();
			} else if (mIsInConference && (confSerial.equals(mConferenceManager.getConfSN()) && status == 0)) {
			} else if (mConference != null && mConference.getStatus() == 2 && status == 0) {
				mCoreService.getConferenceManager().fireConferenceSavedListener();
			} else if (mConference != null && mConference.getStatus() == 2 && status == 3) {
				mConfControlFragment.changeSpeakAllow(1);
			} else if (mConference != null && mConference.getStatus() == 2 && status == 4) {
				mConfControlFragment.changeSpeakAllow(0);
			} else if (mConference != null && status == 10) {
			} else if (mConference != null && status == 11) {
				finish();
			}

		}
	}

	private class MyConferenceOverListener extends ConferenceOverListener {

		/**
		 * Acts only when the ended conference's id equals the current conference's id.
		 * mIsInConference is forced true so that endConfSucc posts 302 even if the flag was
		 * already cleared.
		 */
		@Override
		public void onConferenceOverNotify(ConferenceProperty property) throws RemoteException {
			/* 会议结束 */
			if (mConference == null || !mConference.getConfId().equals(property.getConfId())) {
				return;
			}
			JeLog.d(TAG, "onConferenceOverNotify");
			mIsInConference = true;
			endConfSucc(getResources().getString(R.string.conf_exit));
		}
	}

	/**
	 * Only stores the flag; onResume logs it but changes no audio setting.
	 */
	public void setSpeakerState(boolean mIsSpeakerOn) {
		this.mIsSpeakerOn = mIsSpeakerOn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[Conference Log] onCreate ");
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.activity_conf_operation);
			mRes = getResources();
			mViewMode = getIntent().getIntExtra(FLAG_VIEW_MODE, -1);
			mConfSN = getIntent().getStringExtra("conf_serial");
			mConfId = getIntent().getStringExtra("conf_id");
			JeLog.d(TAG, "[Conference Log] onCreate mViewMode " + mViewMode + " mConfSN " + mConfSN + " mConfId " + mConfId);
			mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			mHeadSetPlugReceiver = new HeadSetPlugListenner();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			// Unregistered in onDestroy, where an IllegalArgumentException is caught for the case
			// that this registration never happened.
			registerReceiver(mHeadSetPlugReceiver, filter);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		JeApplication.mNeed2Activity = 2;
		// Retries the bind when bindService in onCreate returned false.
		if (!mBinded) {
			JeLog.d(TAG, "onResume, will reset Listener");
			mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
		}
		JeLog.d(TAG, "onResume, will set SpeakerphoneOn " + mIsSpeakerOn);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JeLog.d(TAG, "onDestroy");
		SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalNormal);
		// Statics of the control fragment keep their values for a conference left running in the
		// background and are reset otherwise.
		if (!isBackToMain) {
			ConfControlFragment.ISMUTE = false;
			ConfControlFragment.ISLOUND = false;
			ConfControlFragment.CONFTIME = 0L;
		}

		try {
			if (mSipPhoneManager != null && !isBackToMain) {
				mSipPhoneManager.setCurrentCall();
				mSipPhoneManager.setReJionConf(false);
			}
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}

		// The member task is cancelled with interruption, and the finish progress dialog is
		// dismissed so that it is not left attached to a destroyed window.
		if (mConfMembersTask != null) {
			mConfMembersTask.cancel(true);
		}
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mResidentInfo != null) {
			if (!isBackToMain) {
				mResidentInfo.setGeneralInfo();
				NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, this);
				mResidentInfo = null;
			}
		}
		try {
			if (mCoreService != null && mCoreService.getSipPhoneManager() != null) {
				mCoreService.getSipPhoneManager().setBeginConf(false);
			}
			// Clears the serial and sets the version back to -1 so the next conference starts with
			// no stale state. A conference left for the main screen keeps them to be ended later.
			if (mConferenceManager != null && !isBackToMain) {
				// Clears the serial and sets the version to -1, so the version check in
				// onConfMemberStatusNty accepts any version in the next conference.
				mConferenceManager.setConfSN("");
				mConferenceManager.setVersion(-1);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (mFinishFlag) {
			mFinishFlag = false;
		} else {
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
			}
			if (mProximityManager != null) {
				mProximityManager.stopTracking();
			}
			if (mBeginConfAsyncTask != null && !mBeginConfAsyncTask.isCancelled()) {
				mBeginConfAsyncTask.cancel(true);
			}
			if (mFinishConfAsyncTask != null && !mFinishConfAsyncTask.isCancelled()) {
				mFinishConfAsyncTask.cancel(true);
			}

			try {
				if (mConferenceManager != null) {
					mConferenceManager.clearModifyNameList();
					// Removal uses the same listener instances that initOnService added.
					mConferenceManager.removeConferenceListener(mConferenceListener);
					mConferenceManager.removeConferenceOverListener(mConferenceOverListener);
				}
				clearCheck();
				if (mXmppConnection != null) {
					mXmppConnection.removeConnectionListener(mConnectionListener);
				}
				if (mSipPhoneManager != null) {
					mSipPhoneManager.removeConferenceCallListener(mConferenceCallListener);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The fields are set to null only after the remove calls above, which still need the
			// managers.
			mConfMembersList = null;
			mConferenceManager = null;
			mContactManager = null;
			if (mBinded) {
				unbindService(mServiceConnection);
				mBinded = false;
			}
			try {
				unregisterReceiver(mHeadSetPlugReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (mProximityManager != null) {
			mProximityManager.stopTracking();
		}
	}

	@Override
	protected void initViews() {
		mConfActionBar = getViewById(R.id.conf_actionbar);
		mConfConfirmFrame = getViewById(R.id.conf_confirm_frame);
		mConfHistoryFrame = getViewById(R.id.conf_history_frame);
		mConfControlFrame = getViewById(R.id.conf_control_frame);

		for (ConfMemberInfo info : mConfMembersList) {
			if (info.getJid().equals("add_btn")) {
				isContainAddBtn = true;
				break;
			} else {
				isContainAddBtn = false;
			}
		}
		if (!isContainAddBtn) {
			ConfMemberInfo addBtn = new ConfMemberInfo();
			addBtn.setJid("add_btn");
			mConfMembersList.add(addBtn);
		}

		for (ConfMemberInfo info : mConfMembersList) {
			if (info.getJid().equals("del_btn")) {
				isContainDelBtn = true;
				break;
			} else {
				isContainDelBtn = false;
			}
		}
		if (!isContainDelBtn) {
			ConfMemberInfo delBtn = new ConfMemberInfo();
			delBtn.setJid("del_btn");
			mConfMembersList.add(delBtn);
		}

		mConfHeadTitleText = (TextView) getViewById(R.id.titleText);
		// The title uses the nickname of the first entry. onServiceConnected calls sortMembersList
		// before this, so the chairman is first when found; index 0 exists because a placeholder
		// was just added.
		mConfHeadTitleText.setText(VcardHelper.getHelperInstance(ConfOperationActivity.this).getNickNameByJid(mConfMembersList.get(0).getJid())
				+ getResources().getString(R.string.conf_default_title_name));

		getViewById(R.id.tab_back).setOnClickListener(this);
		getViewById(R.id.tab_more).setOnClickListener(this);
		getViewById(R.id.tab_more).setVisibility(View.VISIBLE);
	}

	@Override
	protected void initActionBar() {

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		enforceCustomViewMatchActionbar(findViewById(R.id.conf_actionbar));
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void initOnService() {
		JeLog.d(TAG, "Conf initOnService started");
		try {
			mConference = getIntent().getParcelableExtra("conference");
			mContactManager = mCoreService.getContactManager();
			mConferenceManager = mCoreService.getConferenceManager();
			mSipPhoneManager = mCoreService.getSipPhoneManager();
			mXmppConnection = mCoreService.getXmppConnection();
			mProximityManager = new CallProximityManager(this);
			// Without a "conference" extra, the conference is looked up by the static BACKCONFID
			// in the service's list; if nothing matches, mConference stays null.
			if (mConference == null) {
				for (Conference aConf : mConferenceManager.getConfList()) {
					if (!TextUtils.isEmpty(BACKCONFID)) {
						if (aConf.getConfId().equals(BACKCONFID)) {
							mConference = aConf;
							break;
						}
					}
				}
			}
			if (mViewMode == CONF_VIEW_STATUS_HISTORY || mViewMode == CONF_BACK_TO_MAIN)
				isFromConfList = getIntent().getBooleanExtra("isFromConfList", false);
			// When starting a conference of their own the chairman is the local user. When joining
			// or reviewing one, the keep-alive interval is raised, the call notification is shown
			// except for type 5, and the serial, id and call id come from the conference.
			if (mViewMode != CONF_VIEW_STATUS_INCALL && !isFromConfList) {
				mChairMan = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
			} else {
				SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalInConf);
				if (mResidentInfo != null) {
					mResidentInfo.setConferenceInfo();
					if (mConference.getType() != 5) {
						NotificationUtils.sendCallNotification(ConfOperationActivity.this, mResidentInfo);
					}
				}
				// The chairman string is used as a jid when it contains the XMPP service name;
				// otherwise it is treated as a SIP account and converted to a jid.
				mChairMan = mConference.getChairMan().contains(mCoreService.getXmppConnection().getServiceName()) ? mConference.getChairMan() : VcardHelper.getHelperInstance(this)
						.getJidBySipAccount(this, mConference.getChairMan());
				JeLog.d(TAG, "------chariman: " + mConference.getChairMan() + "      " + mChairMan);
				mConfSN = mConference.getConfSerial();
				mConfId = mConference.getConfId();
				mCid = getIntent().getIntExtra("cid", -1);
			}

			mChairmanVcard = VcardHelper.getHelperInstance(ConfOperationActivity.this).getVcardById(mChairMan);
			JeLog.d(TAG, "[Conference Log] Conf initOnService started mChairMan " + mChairMan);
			mXmppConnection.addConnectionListener(mConnectionListener);
			mSipPhoneManager.addConferenceCallListener(mConferenceCallListener);
			mConferenceManager.addConferenceListener(mConferenceListener);
			mConferenceManager.addConferenceOverListener(mConferenceOverListener);
			// For listed conferences of type 0 or 5, members are fetched from the server. A null
			// result posts 306, which shows a toast and finishes, and the service's list is used
			// instead. Either way the serial becomes the rejoin serial and the members are
			// appended to the service's list.
			if (null != mConference && isFromConfList && (mConference.getType() == 0 || mConference.getType() == 5)) {
				mProperty = mConferenceManager.getConfMembers(mConfSN, "", mConference.getType());
				if (mProperty == null) {
					Message msg = mHandler.obtainMessage();
					msg.what = 306;
					mHandler.sendMessage(msg);
					mConfMembersList = mConferenceManager.getMembersList();
				} else {
					mConfMembersList = mProperty.getListMemberInfo();
					mConference.setConfWireNumber(mProperty.getConfWireNum());
				}
				mConferenceManager.setReJoinConfSN(mConference.getConfSerial());
				mConferenceManager.getMembersList().addAll(mConfMembersList);
			} else {
				mConfMembersList = mConferenceManager.getMembersList();
			}
			// All three fragments get the same list object, so changes made in place are seen by
			// all of them, while a reassignment has to be pushed to each fragment, as
			// GetConfMembersTask does.
			mConfConfirmFragment = ConfConfirmFragment.getInstance(mCoreService, mConfMembersList, mChairMan, mChairmanVcard);
			mConfControlFragment = ConfControlFragment.getInstance(mCoreService, mConfMembersList, mChairMan, mViewMode, mConference);
			mConfHistoryFragment = ConfHistoryFragment.getInstance(mCoreService, mConfMembersList, mConference, mChairMan, isFromConfList);

			JeLog.d(TAG, "conf added Call Listener already! mChairmanVcard is null ? " + (mChairmanVcard == null) + " mChairMan " + mChairMan + " mConfId " + mConfId);
			JeLog.d(TAG, "initOnService finish! " + mConfMembersList.size());

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A jid without "@" opens a personal card. Otherwise the local user's own bare jid opens their
	 * own name card, and any other jid opens an office card.
	 */
	public void startVcard(String jid, String phonenum) {
		Intent intent = null;
		if (!jid.contains("@")) {
			intent = new Intent(ConfOperationActivity.this, PersonalVcardActivity.class);
		} else {
			try {
				if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
					intent = new Intent(ConfOperationActivity.this, MyNameCardActivity.class);
				} else {
					intent = new Intent(ConfOperationActivity.this, OfficeVcardActivity.class);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra("jid", StringUtils.parseBareAddress(jid));
		intent.putExtra("phonenum", phonenum);
		startActivity(intent);
	}

	public IConferenceManager getConferenceManager() {
		return mConferenceManager;
	}

	public ISipPhoneManager getSipPhoneManager() {
		return mSipPhoneManager;
	}

	public IXmppConnection getXmppConnection() {
		return mXmppConnection;
	}

	public CallProximityManager getProximityManager() {
		return mProximityManager;
	}

	public AudioManager getAudiomanager() {
		return mAudioManager;
	}

	public List<ConfMemberInfo> getConfMembersList() {
		return mConfMembersList;
	}

	public int getCid() {
		return mCid;
	}

	public int getMemberId() {
		return mMemberId;
	}

	public ConferenceProperty getProperty() {
		return mProperty;
	}

	/**
	 * Hides both the custom bar view and the support action bar installed by initActionBar.
	 */
	public void hideActionBar() {
		if (null != mConfActionBar)
			mConfActionBar.setVisibility(View.GONE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mIsInConference) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				backToMain();
				return true;
			}
			return true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mProximityManager != null) {
					mProximityManager.stopTracking();
				}
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tab_back:
			finish();
			break;
		case R.id.tab_more:
			final SubMenuPopupWindow menuWindow = new SubMenuPopupWindow(this);
			menuWindow.addSubMenuItem(null, getResources().getString(R.string.conf_all_change_qixin), new SubMenuPopupWindow.SubMenuClickListener() {
				@Override
				public void onClick() {
					mConfConfirmFragment.changeConfWay(0);
				}
			});
			menuWindow.addSubMenuItem(null, getResources().getString(R.string.conf_all_change_gsm), new SubMenuPopupWindow.SubMenuClickListener() {
				@Override
				public void onClick() {
					mConfConfirmFragment.changeConfWay(1);
				}
			});
			menuWindow.addSubMenuItem(null, getResources().getString(R.string.check_minute), new SubMenuPopupWindow.SubMenuClickListener() {
				@Override
				public void onClick() {
					// Each tap starts the task on a newly created cached thread pool.
					new CheckAvailableMinuteTask().executeOnExecutor(Executors.newCachedThreadPool());
				}
			});

			// The width is read before setWidth(400), so the offset uses the popup's earlier
			// width. Example: a 1080-pixel screen, an earlier width of 400 and 10dp equal to 30
			// pixels give an x offset of 650.
			int xoffInPixels = menuWindow.getWidth();
			DisplayMetrics metric = new DisplayMetrics();
			menuWindow.setWidth(400);
			this.getWindowManager().getDefaultDisplay().getMetrics(metric);
			menuWindow.showAsDropDown(mConfActionBar, metric.widthPixels - xoffInPixels + 0 - DensityUtils.dip2px(this, 10), 0);
			break;
		}
	}

	/**
	 * Asks the service for the remaining call minutes off the main thread; a null result from a
	 * failed remote call shows nothing.
	 */
	private class CheckAvailableMinuteTask extends AsyncTask<Void, Void, CallTimeLimit> {
		@Override
		protected CallTimeLimit doInBackground(Void... params) {
			CallTimeLimit callTimeLimit = null;
			try {
				callTimeLimit = mConferenceManager.checkAvailMinute();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return callTimeLimit;
		}

		@Override
		protected void onPostExecute(CallTimeLimit callTimeLimit) {
			if (callTimeLimit != null) {
				DialogUtils.showAvailableDialog(ConfOperationActivity.this, callTimeLimit);
			}
		}
	}

	/**
	 * Only the conference-enabled preference decides which branch runs; without it a no-privilege
	 * dialog is shown.
	 */
	public void restartConf() {

		if ("woqi".equalsIgnoreCase("woqi") && !PrefUtils.getConferenceEnabled(this)) {
			Dialog dialog = DialogUtils.showCommonDialog(this, getResources().getString(R.string.conference_no_privilege_tips), null);
			dialog.show();
		} else {
			final FragmentTransaction confirmTransaction = getSupportFragmentManager().beginTransaction();
			mConfConfirmFrame.setVisibility(View.VISIBLE);
			mConfHistoryFrame.setVisibility(View.GONE);
			mConfControlFrame.setVisibility(View.GONE);
			confirmTransaction.add(R.id.conf_confirm_frame, mConfConfirmFragment);
			confirmTransaction.commitAllowingStateLoss();
			try {
				String serviceName = mCoreService.getXmppConnection().getServiceName();
				// Turns bare member ids into full jids on the service's domain. Example: "alice"
				// becomes "alice@" plus the service name, while ids already containing the service
				// name stay as they are.
				for (ConfMemberInfo info : mConfMembersList) {
					if (info.getJid().equals("add_btn") || info.getJid().equals("del_btn")) {
						continue;
					}
					if (!info.getJid().contains(serviceName)) {
						info.setJid(info.getJid() + "@" + serviceName);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Runs initViews again so the placeholders are re-added if missing, then refreshes the
			// confirm fragment.
			initViews();
			mConfConfirmFragment.refreshConfirmConfInfoMembers();
		}
	}

	/**
	 * Leaves the conference running: the id goes into BACKCONFID and isBackToMain stops onDestroy
	 * from resetting the call, and the main screen gets the call and conference ids.
	 */
	public void backToMain() {
		BACKCONFID = mConfId;
		Log.i(TAG, "------BACKCONFID: " + BACKCONFID + "       cid: " + mCid);
		isBackToMain = true;
		final Intent i1 = new Intent(this, MainActivity.class);
		i1.putExtra("in_call", true);
		i1.putExtra("cid", mCid);
		i1.putExtra("confID", mConfId);
		i1.putExtra("isBackToMain", true);
		startActivity(i1);
		if (null != mProximityManager) {
			mProximityManager.stopTracking();
		}
		finish();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; the state extra is read with 2 as the
	 * default when it is missing.
	 */
	class HeadSetPlugListenner extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 2) == 0) // 耳机已拔出
				{
				} else if (intent.getIntExtra("state", 2) == 1)// 耳机已插入
				{

				}
			}

		}
	}

	/**
	 * Local exit after a hang-up: it clears the current call, cancels the notification once, turns
	 * the speaker off, clears the serial and finishes with a fade.
	 */
	public void hangUpSucc() {
		try {
			mSipPhoneManager.setCurrentCall();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Toast.makeText(ConfOperationActivity.this, getResources().getString(R.string.conf_exit), Toast.LENGTH_SHORT).show();
		if (mResidentInfo != null) {
			mResidentInfo.setGeneralInfo();
			NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, ConfOperationActivity.this);
			mResidentInfo = null;
		}
		mAudioManager.setSpeakerphoneOn(false);
		mConfSN = "";
		finish();
		ConfOperationActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);
		Log.d(TAG, "onNewIntent");
		if (data == null) {
			JeLog.d(TAG, "data is null");
			return;
		}
		int resultCode = data.getIntExtra("resultCode", -1);
		int pickFlag = data.getIntExtra(PICK_FROM_WHERE, -1);
		switch (pickFlag) {
		case CONF_VIEW_STATUS_JOIN:
			if (mIsInConference) {
				try {
					// In a conference, every real member whose phone status is -1, the value
					// restoreConference resets members to, is called into the conference; the
					// others are left alone.
					for (ConfMemberInfo info : mConferenceManager.getMembersList()) {
						if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
							if (info.getPhone().getStatus() == -1) {
								Participator participator = new Participator(info.getSip(), PhoneUtils.replaceSpecialNum(info.getPhone().getPhoneNum()), info.getName(), info.getMail(), "");
								mConferenceManager.addCallMember(participator);
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mConfControlFragment.refreshConfCtrlMembers(true);
			} else {
				mConfConfirmFragment.refreshConfirmConfInfoMembers();
			}
			break;
		// The value 4 equals CONF_VIEW_STATUS_INCALL. Outside a conference this screen finishes
		// and a new one is started in in-call mode with the passed conference and call id.
		case 4:
			if (!mIsInConference) {

				mIsFishConf = false;
				finish();
				Conference conference = (Conference) data.getParcelableExtra("conference");
				int cid = data.getIntExtra("cid", -1);
				Intent i = new Intent(this, ConfOperationActivity.class);
				i.putExtra("conference", conference);
				i.putExtra("cid", cid);
				i.putExtra("view_flag", CONF_VIEW_STATUS_INCALL);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * onConferenceConnectNotify 为1时，执行reJoinConference操作
	 */
	public void restoreConference() {
		try {
			ConferenceProperty property;
			property = mConferenceManager.getConfMembers("", "", 0);
			if (property != null) {
				/*
				 * 同步成员状态，服务器上没有的成员重新呼叫加入
				 */
				for (ConfMemberInfo info : mConfMembersList) {
					if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
						boolean isSame = false;
						PhoneNum p = info.getPhone();
						for (ConfMemberInfo realInfo : property.getListMemberInfo()) {
							if (info.getPhone().getPhoneNum().equals(realInfo.getPhone().getPhoneNum())) {
								isSame = true;
								String key = info.getPhone().getPhoneNum();
								if (key.equals(realInfo.getPhone().getPhoneNum())) {
									p.setRole(realInfo.getRole());
									p.setStatus(realInfo.getStatus());
									p.setMemberId(realInfo.getMemberId());
								}
								break;
							}
						}
						if (!isSame) {
							Participator participator = new Participator(info.getSip(), PhoneUtils.replaceSpecialNum(info.getPhone().getPhoneNum()), info.getName(), info.getMail(), "");
							// A failed add shows the service's result message but does not stop
							// the loop.
							if (!mConferenceManager.addCallMember(participator)) {
								Toast.makeText(this, mConferenceManager.getResultMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				mConfControlFragment.refreshConfCtrlMembers(false);
			} else {
				/*
				 * 获取不到会议信息时结束会议，重置成员状态并退出
				 */
				if (mConference != null && !mConferenceManager.finishConference(mConference.getConfSerial())) {
					JeLog.d(TAG, "[Conference Log] finish conference fail");
					mIsInConference = false;
					for (ConfMemberInfo info : mConfMembersList) {
						if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
							PhoneNum p = info.getPhone();
							info.setChecked(false);
							p.setRole(-1);
							p.setStatus(-1);
							p.setMemberId(-1);
							p.setCheck(false);
						}
					}
					mConfControlFragment.refreshConfCtrlMembers(false);
					Toast.makeText(this, R.string.get_conference_info_failed, Toast.LENGTH_SHORT).show();
					try {
						mSipPhoneManager.setCurrentCall();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mConfControlFragment.refreshConfCtrlMembers(false);
					finish();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks off the main thread whether this account already takes part elsewhere. If it does, a
	 * warning is shown; if not, the local user's number is found and a call-back into the
	 * conference is requested.
	 */
	class QueryMemeberTask extends AsyncTask<Void, Void, Boolean> {
		String serialNumber;

		String account;

		public QueryMemeberTask(String serialNumber, String account) {
			this.serialNumber = serialNumber;
			this.account = account;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return queryMemeberStatus(serialNumber, account);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (ConfOperationActivity.this == null) {
				JeLog.d(TAG, "ConfOperationActivity is null, return");
				return;
			}
			if (result) {
				final WarningDialog dialog = new WarningDialog(ConfOperationActivity.this);
				dialog.setTitle(mRes.getString(R.string.tip));
				dialog.setTip(mRes.getString(R.string.other_place_meeting));
				dialog.show();
				return;
			} else {
				try {
					String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
					String phone = "";
					String name = "";
					String email = "";
					for (ConfMemberInfo info : mConfMembersList) {
						if (info.getJid().equals(jid)) {
							phone = info.getPhone().getPhoneNum();
							name = info.getName();
							email = info.getMail();
							break;
						}
					}
					// Falls back to the contact's GSM number when the local user has no entry or
					// number in the list.
					if (TextUtils.isEmpty(phone)) {
						phone = VcardHelper.getHelperInstance(ConfOperationActivity.this).getGSMCallNumByJid(jid);
					}
					String callNum = PhoneUtils.addSipcode2WorkPager(ConfOperationActivity.this, phone);
					JeLog.d(TAG, "CallBackTask jid " + jid + " callNum " + callNum + " chairMan " + mConference.getChairMan());
					Participator participator = new Participator(callNum, name, email);
					new CallBackTask(String.valueOf(mConference.getConfSerial()), participator).execute(null, null, null);
					return;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the service to call a participant back into the given conference. Its result is
	 * ignored: 302 with an empty tip is posted, which hangs up the call and finishes without a
	 * toast.
	 */
	class CallBackTask extends AsyncTask<Void, Void, Boolean> {
		String serialNumber;

		Participator participator;

		public CallBackTask(String serialNumber, Participator participator) {
			this.serialNumber = serialNumber;
			this.participator = participator;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Set on the background thread before the request, so mViewMode reads as rejoin
				// from then on.
				mViewMode = CONF_VIEW_STATUS_REJOIN;
				if (null == mCoreService) {
					result = false;
				} else {
					result = mCoreService.getConferenceManager().callBack(serialNumber, participator);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mConfChronometer = 0;
			mConfSN = "";
			Message msg = mHandler.obtainMessage();
			msg.what = 302;
			msg.obj = "";
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true only when the first entry whose SIP account equals the given account has status
	 * 3. An empty account, a null property, no match or a remote failure gives false.
	 */
	private boolean queryMemeberStatus(String serialNumber, String sipAccount) {
		try {
			if (mConferenceManager == null) {
				JeLog.d(TAG, "mConferenceManager is null");
				return false;
			}
			ConferenceProperty property = mConferenceManager.getConfMembers(serialNumber, sipAccount, 0);
			if (property != null) {
				for (ConfMemberInfo realInfo : property.getListMemberInfo()) {
					if (!TextUtils.isEmpty(sipAccount) && !TextUtils.isEmpty(realInfo.getSip())) {
						if (sipAccount.equals(realInfo.getSip())) {
							if (realInfo.getStatus() == 3) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the members of mConference off the main thread the same way initOnService does for
	 * listed conferences, then passes the new list to each fragment and appends it to the
	 * service's list on the main thread.
	 */
	private class GetConfMembersTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mProperty = mConferenceManager.getConfMembers(mConfSN, "", mConference.getType());
				if (mProperty == null) {
					Message msg = mHandler.obtainMessage();
					msg.what = 306;
					mHandler.sendMessage(msg);
					mConfMembersList = mConferenceManager.getMembersList();
				} else {
					mConfMembersList = mProperty.getListMemberInfo();
					mConference.setConfWireNumber(mProperty.getConfWireNum());
				}
				mConferenceManager.setReJoinConfSN(mConference.getConfSerial());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			mConfHistoryFragment.refreshConfHistoryMembers(mConfMembersList);
			mConfHistoryFragment.setmConfMembersList(mConfMembersList);
			mConfConfirmFragment.setmConfMembersList(mConfMembersList);
			mConfControlFragment.setmConfMembersList(mConfMembersList);
			try {
				mConferenceManager.getMembersList().addAll(mConfMembersList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Created with the no-argument constructor during construction on the main thread, so every
	 * posted code is handled there; the case comments name each code.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 202:
				// 重连成功后恢复会议
				restoreConference();
				break;

			case 200:
				/* 成员状态改变 */
				mConfControlFragment.refreshConfCtrlMembers(false);
				break;
			case 201:
				// 会议开始，调整心跳间隔
				SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalInConf);
				break;
			case 206:
				// 连接断开
				if (mIsInConference) {
					// "Go on" only dismisses the dialog. "Exit" hangs up the chairman's member id
					// and the SIP call, then runs hangUpSucc.
					mConnectionBreakDialog = DialogUtils.showCommonDialog(ConfOperationActivity.this, null, mRes.getString(R.string.conf_connection_broke), mRes.getString(R.string.go_on),
							mRes.getString(R.string.exit), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mConnectionBreakDialog != null && mConnectionBreakDialog.isShowing()) {
										mConnectionBreakDialog.dismiss();
									}
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mConnectionBreakDialog != null && mConnectionBreakDialog.isShowing()) {
										mConnectionBreakDialog.dismiss();
									}
									try {
										mConferenceManager.confMemberHangUp(mMemberId);
										mSipPhoneManager.hangupCall(mCid);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									hangUpSucc();
								}
							});
					mConnectionBreakDialog.show();
				}
				break;
			case 203:
				// 发起会议失败
				if (null != msg) {
					if (null != msg.obj) {
						Toast.makeText(ConfOperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case 204:
				// 显示提示信息
				if (null != msg) {
					if (null != msg.obj) {
						Toast.makeText(ConfOperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case 301:
				// 会议来电
				JeLog.d(TAG, "[Conference Log] NOTIFY_CONF_CALL mIsInConference " + mIsInConference);
				if (!mIsInConference) {
				}
				// A call is answered only when onConferenceCall has set a real call id; either way
				// the control fragment is refreshed.
				if (mCid != -1) {
					try {
						if (mSipPhoneManager != null) {
							mSipPhoneManager.answerCall(mCid);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					JeLog.d(TAG, "[Conference Log] error!  cid is -1");
				}
				mConfControlFragment.refreshConfCtrlMembers(false);
				break;

			case 305:
				// 会议呼叫被拒绝
				if (mConfControlFragment != null)
					mConfControlFragment.setRejectCallVisiable();
				break;

			case 306:
				// 会议已结束或预约已取消
				Toast.makeText(ConfOperationActivity.this, mConference.getType() == 5 ? getResources().getString(R.string.conf_appoint_canceled) : getResources().getString(
						R.string.conf_ended), Toast.LENGTH_SHORT).show();
				finish();
				break;

			case 302:
				// 退出会议
				if (mDoingDialog != null && mDoingDialog.isVisible()) {
					mDoingDialog.dismiss();
				}
				String tip = (String) msg.obj;
				if (!TextUtils.isEmpty(tip)) {
					Toast.makeText(ConfOperationActivity.this, tip, Toast.LENGTH_SHORT).show();
				}
				try {
					mSipPhoneManager.hangupCall(mCid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
				Log.d(TAG, "confoperation is finish!");
				ConfOperationActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				if (mResidentInfo != null) { // update the notification
					mResidentInfo.setGeneralInfo();
					NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, ConfOperationActivity.this);
					mResidentInfo = null;
				}
				break;
			}
		}
	};

	/**
	 * Both confirm-dialog callbacks are accepted and ignored.
	 */
	@Override
	public void onYesClick(int doWhat) {

	}

	@Override
	public void onNoClick(int doWhat) {

	}

	public IXmppConnection getConnection() {
		return mXmppConnection;
	}

	/**
	 * Ends the service's current conference off the main thread while a progress dialog that
	 * swallows the back key is shown. On success endConfSucc("") closes the screen without a
	 * toast; on failure the screen stays.
	 */
	class FinishConfAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = DialogUtils.showDoingDialog(ConfOperationActivity.this, getResources().getString(R.string.finish_conf), getResources().getString(R.string.sending_request));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean result = false;
			try {
				result = mConferenceManager.finishConference(mConferenceManager.getConfSN());
				mCoreService.getSipPhoneManager().setBeginConf(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result) {
				endConfSucc("");
			}
		}
	}

	/**
	 * The check and the clearing of mIsInConference happen together under the lock, so outside
	 * in-call mode only the first of several concurrent callers posts 302. Example: in confirm
	 * mode the first call sees true, clears it and posts; a second call sees false and returns.
	 */
	public void endConfSucc(String tip) {
		JeLog.d(TAG, "[Conference Log] endConfSucc     isInConf: " + mIsInConference + mViewMode);
		synchronized (this) {
			if (!mIsInConference && mViewMode != CONF_VIEW_STATUS_INCALL) {
				JeLog.d(TAG, "[Conference Log] conference finished already.. " + mViewMode);
				return;
			}
			mIsInConference = false;
		}
		JeLog.d(TAG, "[Conference Log] endConfSucc after synchronized mViewMode " + mViewMode);
		mAudioManager.setSpeakerphoneOn(false);
		mConfSN = "";
		Message msg = mHandler.obtainMessage();
		msg.what = 302;
		msg.obj = tip;
		mHandler.sendMessage(msg);
		JeLog.d(TAG, "[Conference Log] endConfSucc finish");
	}

	/**
	 * Builds a conference from the current members and the chairman vcard and asks the service to
	 * start it. The request counts as a success only if the service then holds a serial, not by
	 * the return value of makeConference.
	 */
	class BeginConfAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean result = false;
			try {
				if (!TextUtils.isEmpty(mConferenceManager.getQueryConfSN())) {
					JeLog.d(TAG, "finish conference before begin conference...");
				}

				@SuppressWarnings("SpellCheckingInspection")
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd00HHmm");
				String startTime = formatter.format(new Date());
				mProperty = new ConferenceProperty();
				// Needs mChairmanVcard to be non-null here; the title is the chairman's nickname
				// plus the default title suffix.
				mProperty.setConfTitle(mChairmanVcard.getNickName() + mRes.getString(R.string.conf_default_title_name));
				mProperty.setConfType(0);
				mProperty.setCallType(0);
				mProperty.setMemberCount(mConfMembersList.size());
				mProperty.setListMemberInfo(mConfMembersList);
				mProperty.setChairMan(mChairmanVcard.getJid());
				JeLog.d(TAG, "BeginConf StartTime " + startTime);
				mProperty.setStartTime(startTime);
				mProperty.setStartNowTime(String.valueOf(new Date().getTime()));
				mCoreService.getSipPhoneManager().setBeginConf(true);
				mConferenceManager.makeConference(mProperty);
				JeLog.d(TAG, "[Conference Log] mIsInConference is " + mIsInConference + " makeConference confSN: " + mConferenceManager.getConfSN() + " mConfId: " + mConferenceManager.getConfId());
				if (!TextUtils.isEmpty(mConferenceManager.getConfSN())) {
					JeLog.d(TAG, "[Conference Log] makeConference success ");
					mConfSN = mConferenceManager.getConfSN();
					mConfId = mConferenceManager.getConfId();
					mProperty.setConfSerial(String.valueOf(mConfSN));
					// The local serial is the start time in milliseconds with the server serial
					// appended as a string.
					mProperty.setLocalConfSerial(mProperty.getStartNowTime() + String.valueOf(mConfSN));
					mProperty.setConfId(mConferenceManager.getConfId());
					mIsInConference = true;
					Message msg = mHandler.obtainMessage();
					msg.what = 201;
					mHandler.sendMessage(msg);
					result = true;
				} else {
					JeLog.d(TAG, "[Conference Log] makeConference fail");

					Message msg = mHandler.obtainMessage();
					msg.what = 203;
					msg.obj = mConferenceManager.getResultMessage();
					mHandler.sendMessage(msg);
					result = false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * On success, the notification turns into a call notification and the control fragment is
		 * shown; on failure only the progress dialog is dismissed, and message 203 has already
		 * shown the reason.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mDoingDialog.dismissAllowingStateLoss();
				if (mResidentInfo != null) { // update the notification
					mResidentInfo.setConferenceInfo();
					NotificationUtils.sendCallNotification(ConfOperationActivity.this, mResidentInfo);
				}
				showInConferenceView();
				mConfControlFragment.refreshConfCtrlMembers(false);
			} else {
				mDoingDialog.dismissAllowingStateLoss();
			}
		}

		/**
		 * Adds the progress dialog through a transaction that allows state loss, so it can be
		 * shown even after the state has been saved.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(mRes.getString(R.string.begin_conf));
			mDoingDialog.setTip(mRes.getString(R.string.sending_request));
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(mDoingDialog, null);
			ft.commitAllowingStateLoss();

		}

	}

	/**
	 * Mute sets the conference receive level to 0, and unmute sets it back to 1.0.
	 */
	public void mute(boolean isMuteMode) {
		try {
			if (isMuteMode) {
				mCoreService.getSipPhoneManager().setConfAdjustRxLevel(0);
			} else {
				mCoreService.getSipPhoneManager().setConfAdjustRxLevel((float) 1.0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the phone number of every real member that has the old number, and changes nothing
	 * else.
	 */
	public void reSetMembersData(String oldNum, String newNum) {
		for (ConfMemberInfo info : mConfMembersList) {
			if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
				if (info.getPhone().getPhoneNum().equals(oldNum)) {
					info.getPhone().setPhoneNum(newNum);
				}
			}
		}
	}

	/**
	 * Removes every real member with this number; removal inside the loop works because the
	 * copy-on-write iterator uses a snapshot.
	 */
	public void reSetMembersData(String curNum) {
		for (ConfMemberInfo info : mConfMembersList) {
			if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
				if (info.getPhone().getPhoneNum().equals(curNum)) {
					mConfMembersList.remove(info);
				}
			}
		}
	}

	/**
	 * Calls sortMembersList.
	 */
	public void refreshHistoryMembers() {
		sortMembersList();
	}

	/**
	 * Moves the chairman entry to the front and the add placeholder to the end, leaving the delete
	 * placeholder where it is. If several entries share the chairman's jid, the last one found is
	 * moved.
	 */
	public void sortMembersList() {
		ConfMemberInfo hMember = null;
		ConfMemberInfo addBtn = null;
		for (ConfMemberInfo info : mConfMembersList) {
			if (info.getJid().equals("add_btn")) {
				addBtn = info;
				continue;
			}
			if (null != mChairmanVcard && info.getJid().equals(mChairmanVcard.getJid())) {
				hMember = info;
			}
		}
		if (hMember != null) {
			mConfMembersList.remove(hMember);
			mConfMembersList.add(0, hMember);
		}
		if (addBtn != null) {
			mConfMembersList.remove(addBtn);
			mConfMembersList.add(addBtn);
		}
	}

	/**
	 * Calls sortMembersList2.
	 */
	public void refreshHistoryMembers2() {
		sortMembersList2();
	}

	/**
	 * Like sortMembersList, but the add and delete placeholders both end up last, in that order.
	 * Example: [a, add, chair, del] becomes [chair, a, add, del]. Each placeholder is appended
	 * again only if no other entry with that jid is left in the list.
	 */
	public void sortMembersList2() {
		ConfMemberInfo hMember = null;
		ConfMemberInfo addBtn = null;
		ConfMemberInfo delBtn = null;

		for (ConfMemberInfo info : mConfMembersList) {
			if (info.getJid().equals("add_btn")) {
				addBtn = info;
				continue;
			} else if (info.getJid().equals("del_btn")) {
				delBtn = info;
				continue;
			} else if (null != mChairmanVcard && info.getJid().equals(mChairmanVcard.getJid())) {
				hMember = info;
			}
		}
		if (hMember != null) {
			mConfMembersList.remove(hMember);
			mConfMembersList.add(0, hMember);
		}

		if (addBtn != null) {
			mConfMembersList.remove(addBtn);
			for (ConfMemberInfo info : mConfMembersList) {
				if (info.getJid().equals("add_btn")) {
					isContainAddBtn = true;
					break;
				} else {
					isContainAddBtn = false;
				}
			}
			if (!isContainAddBtn)
				mConfMembersList.add(addBtn);
		}

		if (delBtn != null) {
			mConfMembersList.remove(delBtn);
			for (ConfMemberInfo info : mConfMembersList) {
				if (info.getJid().equals("del_btn")) {
					isContainDelBtn = true;
					break;
				} else {
					isContainDelBtn = false;
				}
			}
			if (!isContainDelBtn)
				mConfMembersList.add(delBtn);
		}
	}

	/**
	 * The count includes the placeholder entries.
	 */
	public int getCurMembersCount() {
		return mConfMembersList.size();
	}

	/**
	 * Seeds the contact pick list with every real member, unchecked, then opens the member picker
	 * marked as coming from the join flow and tells it whether a conference is running.
	 */
	public void pickMember(boolean isPickForCtrl) {
		try {
			mContactManager.getPickList().clearPickList();
			for (ConfMemberInfo info : mConfMembersList) {
				if (!info.getJid().equals("add_btn") && !info.getJid().equals("del_btn")) {
					mContactManager.getPickList().addPickedContact(new PickContact(info.getJid(), false));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this, PickMemberActivity.class);
		intent.putExtra("from", ConfOperationActivity.CONF_VIEW_STATUS_JOIN);
		intent.putExtra("isInConference", mIsInConference);
		startActivity(intent);
	}

	public void beginConf() {
		mBeginConfAsyncTask = new BeginConfAsyncTask();
		mBeginConfAsyncTask.execute();
	}

	public void finishConf() {
		mFinishConfAsyncTask = new FinishConfAsyncTask();
		mFinishConfAsyncTask.execute();
	}

	/**
	 * Appends an add placeholder if none exists, but not a delete placeholder, then swaps the
	 * visible frame to the control fragment.
	 */
	public void showInConferenceView() {
		for (ConfMemberInfo info : mConfMembersList) {
			if (info.getJid().equals("add_btn")) {
				isContainAddBtn = true;
				break;
			} else {
				isContainAddBtn = false;
			}
		}
		if (!isContainAddBtn) {
			ConfMemberInfo addBtn = new ConfMemberInfo();
			addBtn.setJid("add_btn");
			mConfMembersList.add(addBtn);
		}

		final FragmentTransaction ctrlTransaction = getSupportFragmentManager().beginTransaction();
		mConfConfirmFrame.setVisibility(View.GONE);
		mConfHistoryFrame.setVisibility(View.GONE);
		mConfControlFrame.setVisibility(View.VISIBLE);
		ctrlTransaction.add(R.id.conf_control_frame, mConfControlFragment, "confControlFragment");
		ctrlTransaction.commitAllowingStateLoss();
	}

	/**
	 * The pick list is cleared only when the contact manager, the conference manager and the
	 * member list are all set, and the service's list only when mIsFishConf is true; the flag is
	 * reset either way.
	 */
	private void clearCheck() {
		try {
			if (mContactManager == null || mConferenceManager == null || mConfMembersList == null) {
			} else {
				mContactManager.getPickList().clearPickList();
				if (mIsFishConf) {
					mConferenceManager.clearMembersList();
				}
			}
			mIsFishConf = false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Completes the startup that onCreate began: it checks the service, runs setup in the order
	 * the view code needs (members and fragments before sorting, sorting before the title), then
	 * shows the fragment for mViewMode.
	 */
	private final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// A missing service, or one that reports it has not started, sends the user to the
				// welcome screen. A remote exception is only logged, and setup then goes on.
				if (mCoreService == null || !mCoreService.isStarted()) {
					startActivity(new Intent(ConfOperationActivity.this, WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			initOnService();
			initActionBar();
			sortMembersList();
			initViews();
			switch (mViewMode) {
			case CONF_VIEW_STATUS_HISTORY:

				final FragmentTransaction historyTranstraction = getSupportFragmentManager().beginTransaction();
				mConfConfirmFrame.setVisibility(View.GONE);
				mConfHistoryFrame.setVisibility(View.VISIBLE);
				mConfControlFrame.setVisibility(View.GONE);
				historyTranstraction.add(R.id.conf_history_frame, mConfHistoryFragment, "confHistoryFragment");
				historyTranstraction.commitAllowingStateLoss();
				getViewById(R.id.tab_more).setVisibility(View.INVISIBLE);
				mConfHeadTitleText.setText(mConference.getConfTitle());
				break;
			case CONF_VIEW_STATUS_CONFIRM:
				final FragmentTransaction confirmTransaction = getSupportFragmentManager().beginTransaction();
				mConfConfirmFrame.setVisibility(View.VISIBLE);
				mConfHistoryFrame.setVisibility(View.GONE);
				mConfControlFrame.setVisibility(View.GONE);
				confirmTransaction.add(R.id.conf_confirm_frame, mConfConfirmFragment, "confConfirmFragment");
				confirmTransaction.commitAllowingStateLoss();
				mConfConfirmFragment.refreshConfirmConfInfoMembers();
				break;
			case CONF_VIEW_STATUS_INCALL:
				showInConferenceView();
				mConfControlFragment.refreshConfCtrlMembers(false);
				// In-call and back-to-main modes both mark the screen as in a conference and post
				// 201 to raise the keep-alive interval.
				mIsInConference = true;
				Message msg = mHandler.obtainMessage();
				msg.what = 201;
				mHandler.sendMessage(msg);
				break;
			case CONF_BACK_TO_MAIN:
				showInConferenceView();
				mConfControlFragment.refreshConfCtrlMembers(false);
				mIsInConference = true;
				Message msg2 = mHandler.obtainMessage();
				msg2.what = 201;
				mHandler.sendMessage(msg2);
				break;
			default:
				break;
			}
			try {
				// Only the in-call mode answers the call here, after the control view is in place;
				// back-to-main reuses a call that already exists.
				if (mViewMode == ConfOperationActivity.CONF_VIEW_STATUS_INCALL) {
					mSipPhoneManager.answerCall(mCid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
