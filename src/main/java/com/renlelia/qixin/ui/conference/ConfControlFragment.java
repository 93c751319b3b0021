/*
 * Shows the in-conference control screen inside a ConfOperationActivity. It holds a grid of
 * members, a running call timer, hang-up, mute and speaker buttons, and for the chairman a
 * drop-down with mute-all, speak-all and finish. getInstance sets the fields, and
 * onActivityCreated then runs initOnService, initViews and buildInConferenceView in that order,
 * since each step uses what the one before it set. Taps on members open a bottom sheet whose items
 * call the conference manager on background tasks. Every way of leaving posts message 304 to the
 * WeakHandler. The static ISMUTE, ISLOUND and CONFTIME carry mute, speaker and timer state over to
 * later instances.
 */
package com.renlelia.qixin.ui.conference;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.ui.CallProximityManager;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.adapter.ConfMemberGridAdapter;
import com.renlelia.qixin.ui.widget.JeChronometer;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseMenuItem;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BottomSheetAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.MenuFactory;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.TextMenuItem;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow.SubMenuClickListener;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements WeakHandler.IHandler so that messages posted through mHandler come back to
 * handleMessage on this instance.
 */
public class ConfControlFragment extends JeFragment implements WeakHandler.IHandler {
	public static final String TAG = ConfControlFragment.class.getSimpleName();

	/**
	 * Static, so shared by every instance for the life of the process. It is reapplied in
	 * buildInConferenceView when mViewMode is CONF_BACK_TO_MAIN.
	 */
	public static boolean ISMUTE = false;

	/**
	 * Static speaker flag, flipped by the loud button and passed straight to setSpeakerMode. It is
	 * reapplied in back-to-main mode like ISMUTE, so a new instance starts with the speaker state
	 * the user last chose.
	 */
	public static boolean ISLOUND = false;

	/**
	 * Wall-clock milliseconds taken from new Date() the first time a chronometer starts; 0 means
	 * no start yet. Once set, later instances use it to resume the elapsed time instead of
	 * counting from zero.
	 */
	public static long CONFTIME;

	private Conference mConference;

	private ConfOperationActivity mContext;

	/**
	 * List the grid shows. Grid click positions index directly into it, so the adapter and this
	 * field must hold the same list. onResume replaces it with the activity's list and adds or
	 * strips the "add_btn" entry.
	 */
	private List<ConfMemberInfo> mConfMembersList;


	private ConferenceProperty mProperty;

	private LinearLayout mConfCtrlMenu, mBackToMainLayout;

	private TextView mConfTip;

	private RelativeLayout mConfTipsLayout;

	private ImageView mConfHandUpBtn, mConfLoudBtn, mConfMuteBtn,
			mConfTips1, mConfTips2, mRejectCallTips;

	private MyGridView mConfCtrlGridView;

	private ConfMemberGridAdapter mConfMemberGridAdapter;

	private JeChronometer mChronometer;

	private KeyguardManager mKeyguardManager;
	
	private CallProximityManager mProximityManager;

	private JeRecyclerBottomSheetDialog mCallDialog;

	private BaseMenuItem mConfNameItem, mDeleteMemberItem, mChangeConfWayItem,
			mGSMConfWayItem;

	/**
	 * Backing list for both bottom sheets. It is cleared and rebuilt before each sheet is shown,
	 * and the click listeners look items up by position in it, so it must not change while a sheet
	 * is open.
	 */
	private List<BaseMenuItem> mMenuList = new ArrayList<BaseMenuItem>();

	private AudioManager mAudioManager;

	private long mStartTime;
	
	/**
	 * Compared with ConfOperationActivity.CONF_VIEW_STATUS_INCALL, which picks the source of the
	 * tip text, and CONF_BACK_TO_MAIN, which reapplies the static mute and speaker state.
	 */
	private int mViewMode;

    private Resources mRes;

	private IConferenceManager mConferenceManager;

	private ISipPhoneManager mSipPhoneManager;

	private IXmppConnection mXmppConnection;

    protected ICoreService mCoreService;

	private KeyguardLock mKeyguardLock;
	
	/**
	 * mChairMan comes from getInstance; mBaseUser is the bare JID of the logged-in XMPP user,
	 * filled in initViews. isChairMan is true only when the two strings are equal.
	 */
	private String mChairMan = "", mBaseUser = "";
	
	private boolean isChairMan = false;

	/**
	 * Kept as fields so that their own button handlers can check isShowing and dismiss them.
	 */
	private Dialog tipsDialog = null, finishConfDialog = null;

    /**
     * Handler that delivers messages back to handleMessage through this fragment as its IHandler.
     */
    private WeakHandler mHandler = new WeakHandler(this);

	public void setmConfMembersList(List<ConfMemberInfo> mConfMembersList) {
		this.mConfMembersList = mConfMembersList;
	}

	/**
	 * Arguments key under which the core service binder is stored on API 18 and later.
	 */
	private static final String CORE_SERVICE = "core_service";
	/**
	 * Stores the service only below API 18. On newer versions the service comes from the binder in
	 * the arguments, so a call here is ignored.
	 */
	public void setCoreService(ICoreService coreService) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.mCoreService = coreService;
        }
    }
	@Override
	public void handleMessage(Message msg) {
		// Only 304 is handled. It is posted after every hang-up path, refreshes the grid without
		// sorting, then tells the activity the hang-up succeeded.
		switch (msg.what) {
            // 退出会议
			case 304 :
				refreshConfCtrlMembers(false);
				mContext.hangUpSucc();
		}
	}

	/**
	 * Sets the member list, chairman, mode and conference directly on the new instance. Only the
	 * core service goes into the arguments, and on API 18 and later coreService must be non-null
	 * because asBinder is called on it.
	 */
	public static ConfControlFragment getInstance(ICoreService coreService,
			List<ConfMemberInfo> mConfMembersList, String chairMan, int mode, Conference conference) {
		ConfControlFragment fragment = new ConfControlFragment();
		fragment.mConfMembersList = mConfMembersList;
		fragment.mChairMan = chairMan;
		fragment.mViewMode = mode;
		fragment.mConference = conference;

		Bundle args = new Bundle();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Bundle.putBinder exists only from API 18, hence the version split; older devices get
			// the service through setCoreService instead.
			args.putBinder(CORE_SERVICE, coreService.asBinder());
        } else {
			fragment.setCoreService(coreService);
        }
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.conf_ctrl_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = (ConfOperationActivity) this.getActivity();
		mRes = mContext.getResources();
        // Turns the binder from the arguments back into an ICoreService proxy. It must run before
        // initViews, which calls mCoreService to read the XMPP user.
        if (getArguments() != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
    	}
		// initOnService must come first: buildInConferenceView uses mAudioManager,
		// mProximityManager and mSipPhoneManager, and initViews creates the adapter that
		// buildInConferenceView attaches.
		initOnService();
		initViews();
		buildInConferenceView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Switches to the activity's current list, so members added or removed while the fragment
		// was paused appear in the grid.
		mConfMembersList = mContext.getConfMembersList();

		// Non-chairmen cannot add members, so every "add_btn" entry is removed. The matches are
		// collected first and removed afterwards, because removing inside the for-each loop would
		// throw ConcurrentModificationException.
		if (!isChairMan) {
			List<ConfMemberInfo> delList = new ArrayList<ConfMemberInfo>();
			for (ConfMemberInfo confMemberInfo : mConfMembersList) {
				if (confMemberInfo.getJid().equals("add_btn")) {
					delList.add(confMemberInfo);
				}
			}
			if (delList != null && !delList.isEmpty()) {
				mConfMembersList.removeAll(delList);
			}
		} else {
			// For the chairman, a fresh "add_btn" entry is made. Whether remove(addBtn) drops an
			// existing entry depends on ConfMemberInfo equality. The scan then looks for any
			// remaining "add_btn" entry, and only if none is found is the new one appended. For
			// example, [a, b] becomes [a, b, add_btn], so the add tile is always last when it is
			// created here.
			ConfMemberInfo addBtn = new ConfMemberInfo();
			addBtn.setJid("add_btn");
			boolean isContainAddBtn = false;
			// judge has 'add_btn', otherwise init 'add_btn'
			if (null != addBtn) {
				mConfMembersList.remove(addBtn);
				for (ConfMemberInfo info : mConfMembersList) {
					if (info.getJid().equals("add_btn")) {
						isContainAddBtn = true;
						break;
					} else {
						isContainAddBtn = false;
					}
				}
				if (!isContainAddBtn) {
					mConfMembersList.add(addBtn);
				}
			}
		}
		// A new adapter is built because the list reference may have changed. Its delete button is
		// removed, as buildInConferenceView also does, before it is set on the grid.
		if (mConfCtrlGridView != null) {
			mConfMemberGridAdapter = new ConfMemberGridAdapter( ConfControlFragment.this,
					mConfMembersList, mCoreService, mViewMode, mChairMan);
			mConfMemberGridAdapter.removeDelBtn();
			mConfCtrlGridView.setAdapter( mConfMemberGridAdapter);
		}
		// Proximity tracking restarts on each resume; the null check guards against the activity
		// not supplying a manager.
		if (mProximityManager != null) {
			mProximityManager.startTracking();
		}
	}

	@Override
	protected void onUserVisible() {
		// Paints the status bar black whenever this page becomes visible to the user.
		super.onUserVisible();
		((ConfOperationActivity)getActivity()).setStatusBarColor(getActivity().getResources().getColor(R.color.black));
	}

	@Override
	protected void initViews() {
		mChronometer = (JeChronometer) getViewById(getView(), R.id.conf_ctrl_chronometer);
		// Started before anything else so the timer runs even if the service calls below fail.
		setChronometerStart();
		// Uses the list passed to getInstance. buildInConferenceView sets this adapter on the
		// grid, and onResume later swaps in a new one built on the activity's list.
		mConfMemberGridAdapter = new ConfMemberGridAdapter( this, mConfMembersList,
				mCoreService, mViewMode, mChairMan);
		mBackToMainLayout = (LinearLayout) getViewById(getView(), R.id.back_to_main);
		mConfCtrlMenu = (LinearLayout) getViewById(getView(), R.id.conf_ctrl_menu);
		mConfTip = (TextView) getViewById(getView(), R.id.conf_ctr_tips);
		mConfTipsLayout = (RelativeLayout) getViewById(getView(), R.id.confcontroltips_layout);
		mConfTips1 = (ImageView) getViewById(getView(), R.id.confcontrol_tips);
		mConfTips2 = (ImageView) getViewById(getView(), R.id.confcontrol_tips2);
		mRejectCallTips = (ImageView) getViewById(getView(), R.id.reject_call_tips);

		try {
			// parseBareAddress drops the resource part of the JID, so the result can be compared
			// with the chairman and member JIDs. A RemoteException here skips the rest of the try
			// block and leaves isChairMan false.
			mBaseUser = StringUtils.parseBareAddress(mCoreService .getXmppConnection().getXmppUser());
			isChairMan = mBaseUser.equals(mChairMan);
			// The conference-control menu is shown only to the chairman.
			mConfCtrlMenu.setVisibility(isChairMan?View.VISIBLE:View.GONE);

			// Looks for the current user's own entry with a phone status other than 3, -1 or 2.
			// For each such entry it marks the activity as in conference and shows a sheet to
			// choose how to join. If several entries match, the same dialog is reused and the list
			// is rebuilt each time.
			for (final ConfMemberInfo info : mConfMembersList) {
				// let the current user pick a call way while still in the conference
				if (info.getJid().equals(mBaseUser)
						&& info.getPhone().getStatus() != 3
						&& info.getPhone().getStatus() != -1
						&& info.getPhone().getStatus() != 2) {
					mContext.mIsInConference = true;
					mMenuList.clear();
					if (mCallDialog == null) {
						mConfMemberGridAdapter.notifyDataSetChanged();
						mCallDialog = new JeRecyclerBottomSheetDialog(mContext);
					}
					// 选择通话方式
					mConfNameItem = MenuFactory .createTextMenuItem( R.string.select_the_confway, R.color.sub_title_color, true);
					// 切换方式
					mChangeConfWayItem = MenuFactory.createTextMenuItem( R.string.qixin_incall, R.color.signature_color);
					mGSMConfWayItem = MenuFactory.createTextMenuItem( R.string.gsm_incall, R.color.signature_color);
					mDeleteMemberItem = MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red);

					mMenuList.add( mConfNameItem);
					mMenuList.add( MenuFactory.createSeparateMenuItem());
					mMenuList.add( mChangeConfWayItem);
					mMenuList.add( MenuFactory.createSeparateMenuItem());
					mMenuList.add( mGSMConfWayItem);
					mMenuList.add( MenuFactory.createWideSeparateMenuItem());
					mMenuList.add( mDeleteMemberItem);

					// menu positions: 0 title, 2 qixin call, 4 gsm call, 6 cancel
					OnItemClickListener clickListener = new OnItemClickListener() {
						@Override
						public void onItemClick(int position) {
							// The separators at positions 1, 3 and 5, and any other position
							// besides 0, 2, 4 and 6, reach the default branch and throw
							// IllegalArgumentException.
							switch (position) {
								case 0 : // title 标题
									return;
								case 2 : // TextMenu 通话方式一
									if (mCallDialog.isShowing()) {
										mCallDialog.dismiss();
									}
									// Acts only if the item at that position still has the in-app
									// call label.
									if (((TextMenuItem)(mMenuList.get(position))).getTextResId() == R.string.qixin_incall) {
										String sipAccount = info.getSip();
										// Uses the member's SIP account, falling back to a vCard
										// lookup by JID when it is empty.
										if (TextUtils.isEmpty(sipAccount)) {
											sipAccount = VcardHelper .getHelperInstance(mContext).getSipAccountByJid(info.getJid());
										}
										// Carries the member's current phone number and, as the
										// last argument, the number to switch to.
										Participator delParticipator = new Participator( info.getSip(), info .getPhone().getPhoneNum(),
												info.getName(), info.getMail(), sipAccount);
                                        try {
                                            // The rejoin flag is set before the edit request, so
                                            // the SIP side knows the next call is a rejoin.
                                            mSipPhoneManager.setReJionConf(true);
                                            // The local phone number is updated only when the
                                            // server accepts the edit and the activity still marks
                                            // the user as in conference.
                                            if (mConferenceManager .editMemberCallNumber(delParticipator) && mContext.mIsInConference) {
												info.getPhone().setPhoneNum(sipAccount);
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
									}
									return; // 切换
								case 4 : // TextMenu 通话方式二
									if (mCallDialog.isShowing()) {
										mCallDialog.dismiss();
									}
									if (((TextMenuItem)(mMenuList.get(position))).getTextResId() == R.string.gsm_incall) {
										// Picks the phone number: the mobile if set, otherwise the
										// current phone number, and if that is also empty, the
										// work cell found in the vCard.
										String workPhone = "";
										if (TextUtils.isEmpty(info.getMobile())) {
											workPhone = info.getPhone().getPhoneNum();
										} else {
											workPhone = info.getMobile();
										}
										if (TextUtils.isEmpty(workPhone)) {
											workPhone = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(info.getJid());
										}
										Participator delParticipator = new Participator(
												info.getSip(), info.getPhone().getPhoneNum(),
												info.getName(), info.getMail(), workPhone);
                                        try {
                                            if (mConferenceManager.editMemberCallNumber(delParticipator) && mContext.mIsInConference) {
                                                info.getPhone().setPhoneNum(workPhone);
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
									}
									return; // 切换
								case 6 : // TextMenu 取消
									if (mCallDialog.isShowing()) {
										mCallDialog.dismiss();
									}
									return; // 取消
								default :
									throw new IllegalArgumentException("no such type");
							}
						}
					};

					BottomSheetAdapter adapter = new BottomSheetAdapter(mContext, mMenuList, clickListener);
					mCallDialog.setAdapter(adapter);
					mCallDialog.show();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The chairman gets a one-off tip dialog when the first member's number is a mobile
		// number, no call-way sheet was created above, and the activity was not opened from the
		// conference list.
		if (isChairMan && isShowTips(mConfMembersList) && mCallDialog == null
				&& !mContext.isFromConfList) {
			tipsDialog = DialogUtils.showCommonDialog(getActivity(), mRes.getString(R.string.conf_call_tips), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != tipsDialog) {
						if (tipsDialog.isShowing()) {
							tipsDialog.dismiss();
						}
					}
				}
			});
		}
		// The two-step overlay shows only while the saved flag is true. The first tap clears the
		// flag and moves from the first tip to the second; the second tap hides the overlay.
		if (SharePrefUtils.getConfControlFlag(mContext) && isChairMan) {
			mConfTipsLayout.setVisibility(View.VISIBLE);
			mConfTips1.setVisibility(View.VISIBLE);
		}

		mConfTipsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharePrefUtils.saveConfControlFlagPreferece(mContext, false);
				if (mConfTips1.getVisibility() == View.VISIBLE) {
					mConfTips1.setVisibility(View.GONE);
					mConfTips2.setVisibility(View.VISIBLE);
				} else if (mConfTips2.getVisibility() == View.VISIBLE) {
					mConfTips2.setVisibility(View.GONE);
					mConfTipsLayout.setVisibility(View.GONE);
				}
			}
		});
		// 会议控制_菜单
		mConfCtrlMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// A new popup is built on every tap, so its items and listeners are never stale.
				final SubMenuPopupWindow menuWindow = new SubMenuPopupWindow( mContext);
				menuWindow.addSubMenuItem( null, getResources().getString(R.string.conf_all_mute), new SubMenuClickListener() {
					@Override
					public void onClick() {  // 全部静音
                        try {
                            // Argument 0 is sent for "mute all"; "speak all" below sends 1.
                            mConferenceManager.advancedConfCtrl(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
				});

				menuWindow.addSubMenuItem( null, getResources().getString(R.string.conf_all_speak), new SubMenuClickListener() {
					@Override
					public void onClick() {  // 全部发言
                        try {
                            mConferenceManager.advancedConfCtrl(1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
				});

				menuWindow.addSubMenuItem( null, getResources().getString(R.string.finish_conf), new SubMenuClickListener() {
					@Override
					public void onClick() {
						// Finishing sets the activity flag and clears the SIP begin-conference
						// flag. It then finishes the conference, hangs up this member and the
						// call, and posts 304. These remote calls run on the UI thread.
						mContext.mIsFishConf = true;
                        try {
                            mSipPhoneManager.setBeginConf(false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        try {
							mContext.finishConf();
							mConferenceManager.confMemberHangUp(mContext.getMemberId());
							mSipPhoneManager.hangupCall(mContext.getCid());
							Message msg = mHandler.obtainMessage();
							msg.what = 304;
							mHandler.sendMessage(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
				});
				// The width is read before setWidth(400), so the x offset uses the width the popup
				// had before. For example, with a 1080 px screen, a previous width of 300 and 20
				// dp equal to 60 px, the popup shows 720 px right of the anchor and 10 px down.
				int xoffInPixels = menuWindow.getWidth();
				menuWindow.setWidth(400);

				DisplayMetrics metric = new DisplayMetrics();
				mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
				menuWindow.showAsDropDown(mConfCtrlMenu,
						metric.widthPixels - xoffInPixels + 0
								- DensityUtils.dip2px( mContext, 20), 10);
			}
		});
	}

	private void buildInConferenceView() {
		JeLog.d(TAG, "show conferencing ");
		// Shown in every mode, so the user can always return to the main screen while the call
		// goes on.
		mBackToMainLayout.setVisibility(View.VISIBLE);
		mBackToMainLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRejectCallTips.setVisibility(View.GONE);
				mContext.backToMain();
			}
		});

		mContext.hideActionBar();

		mKeyguardManager = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard is disabled while the view exists, so the screen can be used during the
		// call; onDestroyView enables it again.
		mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
		if (null != mKeyguardLock) {
			mKeyguardLock.disableKeyguard();
		}
		mConfMemberGridAdapter.removeDelBtn();
		// Unlike in onResume there is no null check here, so the activity must have supplied a
		// proximity manager by this point.
		mProximityManager.startTracking();

		// The tip text is set below but left hidden.
		mConfTip.setVisibility(View.GONE);
		// The in-call mode always reads from mConference. Otherwise the activity's property wins, and
		// mConference must be non-null when that property is null.
		if (mViewMode == ConfOperationActivity.CONF_VIEW_STATUS_INCALL && mConference != null) {
			mConfTip.setText(String.format( getResources().getString(R.string.other_conf_way),
					mConference.getConfWireNumber(), mConference.getConfId()));
		} else {
			if (mContext.getProperty() != null) {
				mConfTip.setText(String.format( getResources().getString(R.string.other_conf_way),
						mContext.getProperty().getConfWireNum(), mContext.getProperty().getConfId()));
			} else {
				mConfTip.setText(String.format( getResources().getString(R.string.other_conf_way),
						mConference.getConfWireNumber(), mConference.getConfId()));
			}
		}

		// The speaker is switched off here. Back to main, the sip speaker mode then follows ISLOUND.
		mAudioManager.setSpeakerphoneOn(false);

		// These views are looked up here rather than in initViews, so they are only set after
		// buildInConferenceView has run.
		mConfHandUpBtn = (ImageView) getViewById(getView(), R.id.conf_handup_btn);
		mConfLoudBtn = (ImageView) getViewById(getView(), R.id.conf_loud_btn);
		mConfMuteBtn = (ImageView) getViewById(getView(), R.id.conf_mute_btn);
		mConfCtrlGridView = (MyGridView) getViewById( getView(), R.id.conf_ctrl_gridview);
		// Attaches the adapter created in initViews.
		mConfCtrlGridView.setAdapter(mConfMemberGridAdapter);

		// Back to main reapplies the static mute and speaker state, so the toggles carry over to a new
		// instance.
		if (mViewMode == ConfOperationActivity.CONF_BACK_TO_MAIN) {
			if (ISMUTE == false) {
				mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_n);
				mContext.mute(false);
			} else {
				mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_s);
				mContext.mute(true);
			}

            try {
				mSipPhoneManager.setSpeakerMode(ISLOUND);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
			if (ISLOUND == false) {
				mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_n);
			} else {
				mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_s);
			}
		}

		// Hang-up button. It sets the activity's finish flag and clears the SIP begin-conference
		// flag, then finds this user's member id in the list, or -1 if the user is not in it.
		mConfHandUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "FinishConfBtn");

				mContext.mIsFishConf = true;
                try {
                    mSipPhoneManager.setBeginConf(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
				int memberId = -1;
				for (ConfMemberInfo info : mConfMembersList) {
					if (info.getJid().equals(mBaseUser)) {
						memberId = info.getMemberId();
						break;
					}
				}
				// The chairman is asked first. The first listener leaves without calling
				// finishConf; the second also finishes the conference. Both run the remote hang-up
				// on a background task and post 304 without waiting for it, so the grid may
				// refresh before the hang-up completes.
				if (mChairMan != null && isChairMan) {
					final int finalMemberId=memberId;
					finishConfDialog = DialogUtils
							.showCommonDialog(mContext, null, mContext.getResources().getString(
                                    R.string.conf_finish_tips), mContext.getResources().getString(
                                    R.string.no), mContext.getResources().getString(
                                    R.string.yes),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											if (finishConfDialog != null && finishConfDialog.isShowing()) {
												finishConfDialog.dismiss();
											}
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("exitConfTask", new Task() {

												@Override
												public Object doInBackground() {
													try {
														// Prefers the activity's member id and falls back to
														// the id found in the list only when the activity
														// holds -1.
														mConferenceManager.confMemberHangUp((mContext.getMemberId()==-1)?finalMemberId:mContext.getMemberId());
                                                        mSipPhoneManager.hangupCall(mContext.getCid());
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
												}
											});
											Message msg = mHandler.obtainMessage();
											msg.what = 304;
											mHandler.sendMessage(msg);
										}
									},
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("exitAndHangupConfTask", new Task() {

												@Override
                                                public Object doInBackground() {
                                                    try {
														mConferenceManager.confMemberHangUp((mContext.getMemberId()==-1)?finalMemberId:mContext.getMemberId());
														mSipPhoneManager.hangupCall(mContext.getCid());
                                                    } catch (RemoteException e) {
														e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            });
											mContext.finishConf();
											Message msg = mHandler.obtainMessage();
											msg.what = 304;
											mHandler.sendMessage(msg);
										}
									});

					finishConfDialog.show();
				} else {
					// Other members hang up straight away, with both remote calls on the UI
					// thread, and then post 304 like the chairman's paths.
					if (finishConfDialog != null && finishConfDialog.isShowing()) {
						finishConfDialog.dismiss();
					}
					try {
						mConferenceManager.confMemberHangUp(memberId);
						mSipPhoneManager.hangupCall(mContext.getCid());

					} catch (RemoteException e) {
                        e.printStackTrace();
					}
					Message msg = mHandler.obtainMessage();
					msg.what = 304;
					mHandler.sendMessage(msg);
				}
			}
		});

		mConfMuteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The static flag is flipped before the icon and the activity's mute state are set
				// from it, so a later back-to-main instance sees the new value.
				ISMUTE = !ISMUTE;
				if (ISMUTE == false) {
					mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_n);
					mContext.mute(false);
				} else {
					mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_s);
					mContext.mute(true);
				}
			}
		});

		mConfLoudBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new speaker state goes to the SIP manager first. The icon changes even if
				// that remote call throws.
				ISLOUND = !ISLOUND;
                try {
					mSipPhoneManager.setSpeakerMode(ISLOUND);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (ISLOUND == false) {
					mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_n);
				} else {
					mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_s);
				}
			}
		});

		// Handles taps on member tiles: the add tile opens the member picker, and other tiles may
		// open a per-member action sheet.
		mConfCtrlGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View view, final int position, long arg3) {
				if (mConfMembersList.get(position).getJid()
						.equals("add_btn")) {
					mContext.pickMember(true);
				} else {
					// A tile can open a menu only if its phone status is not 2 or -1. The
					// chairman's own tile also needs a status other than 3 and an error code of 0,
					// 1, 2, 3, 4 or 10.
					if (mConfMembersList.get(position).getPhone().getStatus() != 2
							&& mConfMembersList.get(position).getPhone().getStatus() != -1
							&& (!mConfMembersList.get(position).getJid().equals(mChairMan)
							|| (mConfMembersList.get(position).getPhone().getStatus() != 3
									&& mConfMembersList.get(position).getPhone().getStatus() != -1
									&& mConfMembersList.get(position).getPhone().getStatus() != 2
							&& (mConfMembersList.get(position).getErrorCode() == 0
							|| mConfMembersList.get(position).getErrorCode() == 1
							|| mConfMembersList.get(position).getErrorCode() == 2
							|| mConfMembersList.get(position).getErrorCode() == 4
							|| mConfMembersList.get(position).getErrorCode() == 10
							|| mConfMembersList.get(position).getErrorCode() == 3)))) {
						// The chairman can act on any tile that passes the check above. Other
						// users can act only on their own tile, and only under the same status and
						// error-code limits.
						if (isChairMan || (mConfMembersList.get(position).getJid().equals(mBaseUser)
								&& mConfMembersList.get(position).getPhone().getStatus() != 3
								&& mConfMembersList.get(position).getPhone().getStatus() != -1
								&& mConfMembersList.get(position).getPhone().getStatus() != 2
								&& (mConfMembersList.get(position).getErrorCode() == 0
								|| mConfMembersList.get(position).getErrorCode() == 1
								|| mConfMembersList.get(position).getErrorCode() == 2
								|| mConfMembersList.get(position).getErrorCode() == 4
								|| mConfMembersList.get(position).getErrorCode() == 10
								|| mConfMembersList.get(position).getErrorCode() == 3))) {
							mMenuList.clear();
							try {
								// With XMPP offline the user gets a toast and no menu. If the
								// connection check itself throws, the menu is still built.
								if (!mCoreService.getXmppConnection().isConnected()) {
									Toast.makeText(mContext, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							// The sheet title is the member's name, or their phone number when the
							// name is empty.
							mConfNameItem = MenuFactory
									.createTextMenuItem(
											!TextUtils
													.isEmpty(mConfMembersList.get(position)
															.getName()) ?
													mConfMembersList.get(position).getName() :
													mConfMembersList.get(position).getPhone()
															.getPhoneNum(), // 参会人名字
											R.color.sub_title_color, true);
							if (mCallDialog == null) {
								mConfMemberGridAdapter.notifyDataSetChanged();

								mCallDialog = new JeRecyclerBottomSheetDialog(mContext);
							}
							// The clicked member is captured here, so the background tasks act on
							// it even if the list changes before they run.
							clickPosition = position;
							final ConfMemberInfo clickedMember = mConfMembersList.get(position);
							JeLog.d(TAG, "mConfMembersList clickPosition status: "
									+ mConfMembersList.get(position).getPhone().getStatus() + "         sipAccount: " + mConfMembersList.get(position).getSip());
							// 发言 or 主持人
							if (mConfMembersList.get(position).getPhone().getStatus()
									== 3 && isChairMan) {
								int type = mConfMembersList.get(position).getRole()
										== 0 ?
										R.string.conf_speak : R.string.conf_mute;
								mChangeConfWayItem = MenuFactory
										.createTextMenuItem(
												type, // 切换方式一
												R.color.signature_color);
								mGSMConfWayItem = MenuFactory
										.createTextMenuItem(R.string.call_btn_hangup, // 切换方式二
												R.color.signature_color);
								mDeleteMemberItem = MenuFactory
										.createTextMenuItem(R.string.remove_conf_member,
												R.color.tips_red);
							} else if (TextUtils.isEmpty(mConfMembersList.get(position).getSip())) {
								mChangeConfWayItem = null;
								mGSMConfWayItem = MenuFactory
										.createTextMenuItem(R.string.menu_call, // 切换方式二
												R.color.signature_color);
								mDeleteMemberItem = MenuFactory
										.createTextMenuItem(R.string.remove_conf_member,
												R.color.tips_red);
							} else {
								mChangeConfWayItem = MenuFactory
										.createTextMenuItem(R.string.qixin_incall, // 切换方式一
												R.color.signature_color);
								mGSMConfWayItem = MenuFactory
										.createTextMenuItem(R.string.gsm_incall, // 切换方式二
												R.color.signature_color);
								mDeleteMemberItem = MenuFactory
										.createTextMenuItem(R.string.remove_conf_member,
												R.color.tips_red);
							}
							// Looks for the first entry with the same JID but a different phone
							// number. If that number is a known SIP account, the in-app call item
							// is hidden. Entries with the same JID and the same number are
							// skipped.
							for (ConfMemberInfo info : mConfMembersList) {
								if (info.getJid().equals(
										mConfMembersList.get(position).getJid())) {
									if (!(info.getPhone().getPhoneNum().equals(
											mConfMembersList.get(position).getPhone()
													.getPhoneNum()))) {
										if (VcardHelper
												.getHelperInstance(mContext)
												.isSipAccountExist(
														info.getPhone().getPhoneNum())) {
											JeLog.d(TAG, "showInConferenceView menu ###1");
											mChangeConfWayItem = null;
										}
										break;
									}
								}
							}
							// A non-chairman tapping a member without a SIP account sees just call
							// and cancel, with no remove item. The null check always passes here,
							// because each branch above set mGSMConfWayItem.
							if (!isChairMan && TextUtils
									.isEmpty(mConfMembersList.get(position).getSip())) {
								JeLog.d(TAG, "showInConferenceView menu ###3");
								mChangeConfWayItem = null;
								if (mGSMConfWayItem != null) {
									mGSMConfWayItem = MenuFactory
											.createTextMenuItem(R.string.menu_call,  // 切换方式二
													R.color.signature_color);
								}
								mDeleteMemberItem = MenuFactory
										.createTextMenuItem(R.string.cancel, R.color.tips_red);
							}
							// Positions depend on which items exist. The full menu is 0 title, 1
							// separator, 2 switch, 3 separator, 4 phone, 5 wide separator, 6 last
							// item. Without the switch item it is 0 title, 1 separator, 2 phone, 3
							// wide separator, 4 last item.
							mMenuList.add(mConfNameItem);
							mMenuList.add(MenuFactory.createSeparateMenuItem());

							if (mChangeConfWayItem != null) {
								mMenuList.add(mChangeConfWayItem);
								if (mGSMConfWayItem != null) {
									mMenuList.add(MenuFactory.createSeparateMenuItem());
									mMenuList.add(mGSMConfWayItem);
								}
							} else {
								if (mGSMConfWayItem != null) {
									mMenuList.add(mGSMConfWayItem);
								}
							}
							mMenuList.add(MenuFactory.createWideSeparateMenuItem());
							mMenuList.add(mDeleteMemberItem);

							OnItemClickListener clickListener = new OnItemClickListener() {
								@Override
								public void onItemClick(int position) {
									// Because positions vary, the tapped item is matched by
									// identity against the three fields, then by its text
									// resource, to pick the action.
									if (mCallDialog.isShowing()) {
										mCallDialog.dismiss();
									}
									BaseMenuItem menuItem = mMenuList.get(position);
									int strId = ((TextMenuItem)menuItem).getTextResId();
									if (menuItem == mChangeConfWayItem) {
										// Role 0 offers "speak" in the choice above, so a member
										// whose mute succeeds is set back to role 0.
										if (strId == R.string.conf_mute) { // 闭麦
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confMuteTask", new Task() {

												@Override
												public Object doInBackground() {
													try {
														if (mConferenceManager
																.disableSpeak(
																		clickedMember
																				.getMemberId(),
																		clickedMember
																				.getName())) {
															// Role 0 here and 1 after enableSpeak match the
															// choice above, where role 0 offers "speak".
															clickedMember
																	.setRole(0);
														}
													} catch (RemoteException e) {
														e.printStackTrace();
													}
													return null;
												}
											});
										} else if (strId == R.string.conf_speak) { // 允许发言
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confSpeakTask", new Task() {

												@Override
												public Object doInBackground() {
													try {
														if (mConferenceManager
                                                                .enableSpeak(clickedMember
                                                                        .getMemberId())) {
															clickedMember.setRole(1);
                                                        }
													} catch (RemoteException e) {
														e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            });
                                        } else if (strId == R.string.qixin_incall) {
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confQixinCallTask", new Task() {

												@Override
												public Object doInBackground() {
													ConfMemberInfo info = clickedMember;
													String sipAccount = info.getSip();
													if (TextUtils.isEmpty(sipAccount)) {
														sipAccount = VcardHelper.getHelperInstance(mContext)
																.getSipAccountByJid(info.getJid());
													}
													Participator delParticipator = new Participator(
															info.getSip(), info.getPhone().getPhoneNum(),
															info.getName(), info.getMail(), sipAccount);
                                                    try {
                                                        // The rejoin flag is set only when the member being
                                                        // switched is the current user.
                                                        if (info.getJid().equals(mBaseUser)) {
                                                            mSipPhoneManager.setReJionConf(true);
                                                        }
                                                        if (mConferenceManager
                                                                .editMemberCallNumber(delParticipator)
                                                                && mContext.mIsInConference) {
                                                            info.getPhone().setPhoneNum(sipAccount);
													}
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
													return null;
												}
											});
										}
										return; // 切换
									} else if (menuItem == mGSMConfWayItem) {
										// Hangs up only the tapped member by member id; the
										// conference itself goes on.
										if (strId == R.string.call_btn_hangup) { // 挂断
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confHangupMemberTask", new Task() {

												@Override
												public Object doInBackground() {
													try {
														mConferenceManager.confMemberHangUp(
																clickedMember
																		.getMemberId());
													} catch (RemoteException e) {
														e.printStackTrace();
													}
													return null;
												}
											});
										} else if (strId == R.string.gsm_incall ||
												strId == R.string.menu_call) {
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confGSMCallTask", new Task() {

												@Override
												public Object doInBackground() {
													String workPhone;
													ConfMemberInfo info = clickedMember;
													if (TextUtils.isEmpty(info.getMobile())) {
														workPhone = info.getPhone().getPhoneNum();
													} else {
														workPhone = info.getMobile();
													}
													if (TextUtils.isEmpty(workPhone)) {
														workPhone = VcardHelper.getHelperInstance(mContext)
																.getWorkCellByJid(info.getJid());
													}
													Participator delParticipator = new Participator(
															info.getSip(), info.getPhone().getPhoneNum(),
															info.getName(), info.getMail(), workPhone);
                                                    try {
                                                        if (mConferenceManager
                                                                .editMemberCallNumber(delParticipator)
                                                                && mContext.mIsInConference) {
                                                            info.getPhone().setPhoneNum(workPhone);
													}
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
													return null;
												}
											});
										}
										return;
									} else if (menuItem == mDeleteMemberItem) {
										// Only the remove label acts; the cancel label, which
										// shares this slot, just dismisses the sheet.
										if (strId == R.string.remove_conf_member) { // 剔出会议室
											ThreadGlide.with(ConfControlFragment.this).doInBackgroundWithoutTarget("confRemoveMemberTask", new Task() {

												@Override
												public Object doInBackground() {
													// The phone number is passed through
													// replaceSpecialNum and the name and mail are
													// escaped before the delete request. The target
													// number is left empty because the member is
													// removed, not switched.
													Participator delParticipator = new Participator(
															clickedMember.getSip(),
															PhoneUtils.replaceSpecialNum(clickedMember.getPhone().getPhoneNum()),
															Utils.encodeEscapeString(clickedMember.getName()),
															Utils.encodeEscapeString(clickedMember.getMail()),"");
													List<Participator> list = new ArrayList<Participator>();
													list.add(delParticipator);
                                                    try {
                                                        // The conference serial number is fetched from the
                                                        // manager inside the same remote try block and sent
                                                        // as a string.
                                                        mConferenceManager.delMemberNumber(String.valueOf(mConferenceManager.getConfSN()), list);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            });

                                        }
										return;
									}
								}
							};
							BottomSheetAdapter adapter = new BottomSheetAdapter( mContext, mMenuList, clickListener);
							mCallDialog.setAdapter(adapter);
							mCallDialog.show();
						}
					}
				}
			}
		});
	}

	private int clickPosition;

	@Override
	public void onDestroyView() {
		// Undoes the disableKeyguard from buildInConferenceView before the view is torn down.
		if (null != mKeyguardLock) {
			mKeyguardLock.reenableKeyguard();
		}
		super.onDestroyView();
	}

	/**
	 * Shows the reject-call tip; tapping the back-to-main layout hides it again.
	 */
	public void setRejectCallVisiable() {
		mRejectCallTips.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the timer from CONFTIME so it continues across instances. First start: CONFTIME is 0,
	 * elapsed is 0, and CONFTIME becomes now. An instance created 90000 ms later sets elapsed to
	 * 90000 and shows 1:30. The tick listener adds 1 to the activity's mConfChronometer on each
	 * tick.
	 */
	public void setChronometerStart() {
		if (null != mChronometer) {
			mChronometer.setVisibility(View.VISIBLE);
			mStartTime = new Date().getTime();
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.setMsElapsed(
					CONFTIME == 0 ? 0 : mStartTime - CONFTIME);
			if (CONFTIME == 0) {
				CONFTIME = mStartTime;
			}
			mChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer arg0) {
					mContext.mConfChronometer += 1;
				}
			});
			mChronometer.start();
			Log.d(TAG, "mStartTime " + mStartTime + " conftime: " + CONFTIME + " " + SystemClock.elapsedRealtime());
		}
	}

	/**
	 * The tick listener is removed before stopping, so the activity's counter stops growing with
	 * the hidden timer.
	 */
	public void setChronometerStop() {
		if (null != mChronometer) {
			mChronometer.setOnChronometerTickListener(null);
			mChronometer.stop();
			mChronometer.setVisibility(View.GONE);
		}
	}

	/**
	 * Sorting is done on the activity's list; the grid then redraws from whatever list its adapter
	 * holds.
	 */
	public void refreshConfCtrlMembers(boolean isSort) {
		if (isSort) {
			mContext.sortMembersList();
		}
		if (null != mConfMemberGridAdapter) {
			mConfMemberGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A speakType of 1 puts the adapter in conference-mute mode; any other value turns that mode
	 * off.
	 */
	public void changeSpeakAllow(int speakType) {
		mConfMemberGridAdapter.setConfMute(
				speakType == 1);
		mConfMemberGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks only at the first member's phone number; an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private boolean isShowTips(List<ConfMemberInfo> confMembersList) {
		if (PhoneUtils.isMobileNumber(
				confMembersList.get(0).getPhone().getPhoneNum())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the service managers, the audio manager and the proximity manager from the activity.
	 * onActivityCreated runs this before initViews and buildInConferenceView, which use them.
	 */
	@Override
	protected void initOnService() {
		super.initOnService();
		mConferenceManager = mContext.getConferenceManager();
		mSipPhoneManager = mContext.getSipPhoneManager();
		mXmppConnection = mContext.getXmppConnection();
		mAudioManager = mContext.getAudiomanager();
		mProximityManager = mContext.getProximityManager();
	}
}
