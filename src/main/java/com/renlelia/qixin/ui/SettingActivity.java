/*
 * Shows the settings screen once a binding to the core background service succeeds. The AIDL
 * managers are fetched first, then the action bar, views and click listeners are set up, so no
 * setting reacts until onServiceConnected has run. Toggle switches write straight to preferences.
 * The app-password switch goes through a lock activity and onActivityResult, and the exit sheet
 * routes to MainActivity with an exit or logout flag. Cache sizing and clearing, the organisation
 * update and the version check run off the main thread and report back on it, sharing the single
 * mProgressDialog field for their blocking dialogs.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.cryptoguard.AppsPasswordLockActivity;
import com.renlelia.qixin.ui.dialog.ServerSettingDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.switchbutton.SwitchButton;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

@SuppressWarnings("deprecation")
public class SettingActivity extends JeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ServerSettingDialog.CallBack {
	private static final String TAG = SettingActivity.class.getSimpleName();
	/**
	 * Explicit component intent used for bindService, so the bind targets that one service class
	 * by package and class name rather than being resolved by action.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
    	CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    /**
     * View fields are null until initViews runs from onServiceConnected, so nothing may touch them
     * before the service binding completes.
     */
    private RelativeLayout mNewFeatureLayout;
	/**
	 * Binder proxy set in onServiceConnected; the four manager fields below are all obtained from
	 * it in initOnService.
	 */
	private ICoreService mCoreService;
	private IVersionManager mVersionManager;
	private INewOrgManager mNewOrgManager;
	private IConferenceManager mConferenceManager;
	private IXmppConnection mXmppConnection;
    private TextView mNewVersionText;//提示有新版本标题
	private TextView mCurrVersionText;//当前版本标题
	private RelativeLayout mSerSettingLayout;//服务器设置提示
	private RelativeLayout mAvailableMinuteLayout;//剩余通话时间
	private RelativeLayout mChetoutVersionSettingLayout;//检查升级布局
	private RelativeLayout mDiagnosticsLayout;//诊断
	private RelativeLayout mCleanCacheLayout;
	private RelativeLayout mAboutLayout;//关于我们
	private ImageButton mShareButton;
	private TextView mCacheSizeText;
	private ImageView mHasNewVersionView;//有新版本提示
	private ImageView mHasNewOrgView;//有新组织架构提示
	/**
	 * Bare XMPP address of the logged-in user, with any resource part stripped; used to look up
	 * the share nickname and the user's organisation membership.
	 */
	private String mJid;
	
	/**
	 * Mode flags for CheckVersionTask: 0 shows a progress dialog and the result alerts, 1 checks
	 * silently and only dismisses any open dialog.
	 */
	private int PASSIVE_UPDATE = 0;
	private int AUTO_UPDATE = 1;
	private TextView mSerText;
	private TextView mAvailMin;
	
	/**
	 * Non-null while an organisation update runs; onPostExecute sets it back to null, which lets
	 * the next click start a new task.
	 */
	private CheckOrgVersionTask mUpdateOrgTask = null;
	/**
	 * One field shared by cleanCache, CheckOrgVersionTask and CheckVersionTask; whichever started
	 * last owns it, and each finisher dismisses whatever dialog it holds if showing.
	 */
	private Dialog mProgressDialog;
	private Handler mHandler;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a running core service there is nothing to bind, so control goes to
		// WelcomeActivity and returns before bindService; mBinded stays false and onDestroy will
		// not try to unbind.
		if(!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
			return;
		} else {
			// The layout is inflated here, but views are wired only after the service connects,
			// because several handlers need the managers fetched from it.
			setContentView(R.layout.activity_setting);
			mHandler = new Handler(Looper.getMainLooper());
		}
		
	    // BIND_ADJUST_WITH_ACTIVITY lets the system weigh the service's importance by this
	    // activity's visibility; the returned flag decides whether onDestroy unbinds.
	    mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
	    
	}
	
	private final ServiceConnection mServiceConnection = new MyServiceConnection();
    /**
     * True only when bindService reported success; onDestroy checks and clears it so unbindService
     * is called at most once.
     */
    private boolean mBinded = false;
    
    /**
     * Drives all screen setup from the binding callback. Managers come first so click handlers
     * find them, and setListeners must follow initViews because it reads the layout fields
     * initViews assigns and would hit null otherwise.
     */
    private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			initOnService();
			initActionBar();
			initViews();
			setListeners();
		}

		/**
		 * A lost connection is not handled, so the manager fields keep their last proxies.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
    }
    
    @Override
	protected void initOnService() {
		// Fetches each manager in turn from the core service. If one call throws RemoteException,
		// the remaining fields stay null; for example a failing getNewOrgManager leaves
		// mConferenceManager, mXmppConnection and mJid unset.
		try {
			mVersionManager = mCoreService.getVersionManager();
			mNewOrgManager = mCoreService.getNewOrgManager();
			mConferenceManager = mCoreService.getConferenceManager();
			mXmppConnection = mCoreService.getXmppConnection();
			// parseBareAddress drops the resource after the slash, so "user@host/res" becomes
			// "user@host", the form used as the key in the contact and vcard helpers.
			mJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}
    
    @Override
    protected void initViews() {
    	mNewVersionText = (TextView) getViewById(R.id.new_version);
    	mCurrVersionText = (TextView) getViewById(R.id.curr_version);
    	mSerText = (TextView) getViewById(R.id.ser_text);
    	mAvailMin = (TextView) getViewById(R.id.minute);
		mNewFeatureLayout = (RelativeLayout) getViewById(R.id.new_feature_layout);
    	mHasNewVersionView = (ImageView) getViewById(R.id.version_upgrade_tip_img);
    	mHasNewOrgView = (ImageView) getViewById(R.id.org_upgrade_tip_img);
    	mSerSettingLayout = (RelativeLayout) getViewById(R.id.server_setting);
    	mAvailableMinuteLayout = (RelativeLayout) getViewById(R.id.available_minute_setting);
    	mChetoutVersionSettingLayout = (RelativeLayout) getViewById(R.id.chetout_version_setting);
    	mDiagnosticsLayout = (RelativeLayout) getViewById(R.id.diagnostics_setting);
    	mAboutLayout = (RelativeLayout) getViewById(R.id.about_us);
    	mShareButton = (ImageButton) getViewById(R.id.share_button);
    	mCleanCacheLayout = (RelativeLayout) getViewById(R.id.clean_cache_setting);
    	mCacheSizeText = (TextView) getViewById(R.id.cache_size);
    	// The red tip on the organisation row reflects whether any tenement is flagged as having a
    	// newer organisation version; CheckOrgVersionTask updates it again after a run.
    	if (TenementHelper.getHelperInstance(this).hasAnyNewerOrg()){
    		mHasNewOrgView.setVisibility(View.VISIBLE);
    	} else {
    		mHasNewOrgView.setVisibility(View.GONE);
    	}
    	
    	// Both sides are the same literal, so this branch always runs: the app-password row, the
    	// organisation update row and the about row are always hidden here.
    	if("woqi".equalsIgnoreCase("woqi")){
    		//定制版去掉应用密码设置、组织架构更新和关于我们
        	getViewById(R.id.app_password_layout).setVisibility(View.GONE);
        	getViewById(R.id.orgupdate_setting).setVisibility(View.GONE);
        	mAboutLayout.setVisibility(View.GONE);
		}
    	mAvailableMinuteLayout.setVisibility(View.GONE);
    	// The new-version hint comes from the stored preference, not from a live check. The stored
    	// version string fills the placeholder of the new_version format resource, and both hint
    	// views are hidden when no newer version is recorded.
    	if(SharePrefUtils.hasNewVersion(this)){
			String newVerStr = SharePrefUtils.getNewVersion(this);
			String version = getResources().getString(R.string.new_version);
			newVerStr = String.format(version, newVerStr);
			mNewVersionText.setText(newVerStr);
			mHasNewVersionView.setVisibility(View.VISIBLE);
		}else{
			mNewVersionText.setText(getResources().getString(R.string.is_new_version));
			mNewVersionText.setVisibility(View.GONE);
			mHasNewVersionView.setVisibility(View.GONE);
		}
		mDiagnosticsLayout.setVisibility(View.VISIBLE);
    	mSerSettingLayout.setVisibility(View.GONE);
		
    	boolean isVoiceGatawayEnabled = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this);
    	if(isVoiceGatawayEnabled){
    		mAvailableMinuteLayout.setVisibility(View.GONE);
    	}
    	String versionStr = getResources().getString(R.string.current_version);
    	// The version name gets a "V" prefix before formatting, so a version name of 3.2.0 shows
    	// as V3.2.0 inside the current_version text.
    	versionStr = String.format(versionStr, "V"+VersionUtils.getAppVersionName(this));
    	mCurrVersionText.setText(versionStr);
    	
    	//设置各个开关初始状态
    	initSwitchBtnStatus();
    	// Starts the asynchronous size calculation; the text view is filled in later on the main
    	// thread.
    	getCacheSize();
	}
    
	@Override
	protected void setListeners() {
		// Each row and its inner button share this activity as click listener, and onClick treats
		// paired ids such as share_layout and share_button the same.
		mDiagnosticsLayout.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mChetoutVersionSettingLayout.setOnClickListener(this);
		mNewFeatureLayout.setOnClickListener(this);
		mCleanCacheLayout.setOnClickListener(this);
		getViewById(R.id.orgupdate_setting).setOnClickListener(this);
		getViewById(R.id.btn_exit).setOnClickListener(this);
		getViewById(R.id.share_layout).setOnClickListener(this);
		getViewById(R.id.new_feature_button).setOnClickListener(this);
		getViewById(R.id.feedback_button).setOnClickListener(this);
		getViewById(R.id.feedback_layout).setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		getViewById(R.id.promotion_platform).setOnClickListener(this);
		getViewById(R.id.promotion_button).setOnClickListener(this);
	}
	
	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout2, null);
		// The custom head view replaces the standard title. Its back button is routed through
		// onClick, which finishes the activity.
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
		((TextView) headView.findViewById(R.id.titleText)).setText(R.string.sub_system_setting);
	}
	
    /*设置各个开关初始状态*/
    void initSwitchBtnStatus(){
    	((SwitchButton)getViewById(R.id.voice_switch_btn)).setChecked(PrefUtils.getRing(this));
    	((SwitchButton)getViewById(R.id.vibrator_switch_btn)).setChecked(PrefUtils.getViberate(this));
    	((SwitchButton)getViewById(R.id.notify_show_msg_switch_btn)).setChecked(PrefUtils.getShowMsgContent(this));
    	((SwitchButton)getViewById(R.id.keyboard_sound_switch_btn)).setChecked(PrefUtils.getSoftphoneKeyboardSound(this));
    	
    	//应用密码
    	boolean currentLockState = PrefUtils.getAppsPasswordLockEnabled(this);
	    // The app-password control is a plain ImageView, not a SwitchButton, so its on/off picture
	    // is set by hand here and changed again only when the lock activity returns RESULT_OK.
	    ImageView appsPWSwitchBtn = (ImageView) getViewById(R.id.apps_password_switch_btn);
	    if (currentLockState){
	    	appsPWSwitchBtn.setImageResource(R.drawable.switch_on);
	    } else {
	    	appsPWSwitchBtn.setImageResource(R.drawable.switch_off);
	    }

    	((SwitchButton)getViewById(R.id.voice_switch_btn)).setOnCheckedChangeListener(this);
    	((SwitchButton)getViewById(R.id.vibrator_switch_btn)).setOnCheckedChangeListener(this);
    	((SwitchButton)getViewById(R.id.notify_show_msg_switch_btn)).setOnCheckedChangeListener(this);
    	((SwitchButton)getViewById(R.id.keyboard_sound_switch_btn)).setOnCheckedChangeListener(this);
    	//应用密码
    	appsPWSwitchBtn.setOnClickListener(this);
    }
	
	/**
	 * Request codes passed to startActivityForResult in showAppsPasswordLockActivity and matched
	 * again in onActivityResult.
	 */
	private final static int REQUEST_CODE_ENABLE_PINLOCK = 11;
	private final static int REQUEST_CODE_DISABLE_PINLOCK = 12;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);
		switch (requestCode) {
		// Routes the lock activity's outcome: RESULT_OK commits the change, RESULT_CANCELED only
		// restores the lock screen options, and any other result code does nothing.
		case REQUEST_CODE_ENABLE_PINLOCK:
			if (resultCode == RESULT_OK) {
				onEnableAppsPWLockSuccess();
			} 
			else if (resultCode == RESULT_CANCELED) {
				onEnableAppsPWLockCancel();
			}
			break;
		case REQUEST_CODE_DISABLE_PINLOCK:
			if (resultCode == RESULT_OK) {
				onDisableAppsPWLockSuccess();
			} 
			else if (resultCode == RESULT_CANCELED) {
				onDisableAppsPWLockCancel();
			}
			break;
		// Request code 100 with RESULT_OK takes the user back to login through the same path as
		// the logout menu item.
		case 100:
			if(resultCode == RESULT_OK){
				fallbackToLogin();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The preference is the stored state read by openOrCloseAppsPWLock and
	 * startAppsPasswordLockService, so it is written before the lock itself is enabled.
	 */
	private void onEnableAppsPWLockSuccess(){
		PrefUtils.setAppsPasswordLockEnabled(this, true);
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		AppLock appLock = lockManager.getAppLock();
		appLock.enable();
		// Restores the normal unlock screen options (forgot shown, cancel hidden), undoing the
		// setup options chosen in showAppsPasswordLockActivity.
		appLock.setShouldShowForgot(true);
		appLock.setShouldShowCancel(false);
		Toast.makeText(this, R.string.setup_apps_password_success, Toast.LENGTH_SHORT).show();
		((ImageView) getViewById(R.id.apps_password_switch_btn)).setImageResource(R.drawable.switch_on);
	}
	
	/**
	 * Cancelling changes neither the preference nor the switch picture; only the lock screen
	 * options set for setup are put back.
	 */
	private void onEnableAppsPWLockCancel() {
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		AppLock appLock = lockManager.getAppLock();
		appLock.setShouldShowForgot(true);
		appLock.setShouldShowCancel(false);
	}
	
	/**
	 * Mirror of the enable path: the preference is cleared, the lock disabled, the screen options
	 * reset and the switch shown as off.
	 */
	private void onDisableAppsPWLockSuccess(){
		PrefUtils.setAppsPasswordLockEnabled(this, false);
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		AppLock appLock = lockManager.getAppLock();
		appLock.disable();
		appLock.setShouldShowForgot(true);
		appLock.setShouldShowCancel(false);
		((ImageView) getViewById(R.id.apps_password_switch_btn)).setImageResource(R.drawable.switch_off);
	}
	
	private void onDisableAppsPWLockCancel() {
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		AppLock appLock = lockManager.getAppLock();
		appLock.setShouldShowForgot(true);
		appLock.setShouldShowCancel(false);
	}
	
	/**
	 * Static so it can be called with any Context. It registers AppsPasswordLockActivity as the
	 * lock screen, sets the timeouts and screen options, then enables or disables the lock to
	 * match the stored preference.
	 */
	public final static void startAppsPasswordLockService(Context ctx) {
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(ctx, AppsPasswordLockActivity.class);
		
		AppLock appLock = lockManager.getAppLock();
		appLock.setLogoId(-1);
		appLock.setShouldShowForgot(true);
		appLock.setShouldShowCancel(false);
		// The lock timeout is 10000L and the background timeout 60000L, both passed as given to
		// AppLock.
		appLock.setTimeout(10000L);
		appLock.setBackgroundTimeout(60000L);
		boolean currentLockState = PrefUtils.getAppsPasswordLockEnabled(ctx);
		if (currentLockState ){
			appLock.enable();
		} else {
			appLock.disable();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.promotion_platform://推广平台
		case R.id.promotion_button:
			// Both the promotion row and its button open the same activity.
			Intent intent = new Intent(this,CooperationPlatformActivity.class);
			startActivity(intent);
			break;
		case R.id.tab_back:
			finish();
			break;
		case R.id.share_layout:
		case R.id.share_button:
			Intent promotionIntent = new Intent(this,RecommendActivity.class);
			// The nickname is looked up by the bare JID from initOnService; if that call failed,
			// mJid is still null at this point.
			String name = VcardHelper.getHelperInstance(this).getNickNameByJid(mJid);
			promotionIntent.putExtra("name", name);
			startActivity(promotionIntent);
			break;
		case R.id.new_feature_layout:
		case R.id.new_feature_button:
			// TextUtils.isEmpty treats both null and "" as missing, so the built-in guide page
			// below is used whenever the config key has no value.
			String url = SharePrefUtils.getGeneralConfig(this, "client.guice.url");
			Intent newFeatureIntent = new Intent(this,WebViewActivity.class);
			if(TextUtils.isEmpty(url)){
				url = "http://www.guide-site.example/m/guide.html ";
			}
			newFeatureIntent.putExtra("url", url);
			startActivity(newFeatureIntent);
			break;
		case R.id.apps_password_switch_btn:
			openOrCloseAppsPWLock();
			break;
		case R.id.orgupdate_setting:
			// Blocks a second organisation update while one is pending. onPostExecute resets the
			// field to null, so another click works only after a run finishes.
			if(mUpdateOrgTask != null && !mUpdateOrgTask.isCancelled()){
				return;
			}
			mUpdateOrgTask = new CheckOrgVersionTask();
			// Each click builds a fresh cached thread pool to run the task on rather than using
			// AsyncTask's shared executor.
			mUpdateOrgTask.executeOnExecutor(Executors.newCachedThreadPool());
			
			break;
		case R.id.chetout_version_setting:
			// A click always uses PASSIVE_UPDATE, so the user sees a progress dialog and then
			// either the new-version alert, the no-new-version alert or an error dialog.
			new CheckVersionTask(PASSIVE_UPDATE).executeOnExecutor(Executors.newCachedThreadPool());
			break;
		case R.id.server_setting:
			ServerSettingDialog serverSettingDialog = ServerSettingDialog
					.create(false, getResources().getColor(R.color.colorAccent));
			serverSettingDialog.show(getSupportFragmentManager(), "ServerSettingDialog");
			break;
		case R.id.clean_cache_setting:
			// Files are deleted only after the user confirms; the negative button just closes the
			// dialog.
			new MaterialDialog.Builder(this)
			   .theme(Theme.LIGHT)
			   .title(getResources().getString(R.string.tip))
			   .content(getResources().getString(R.string.clean_cache_tip))
			   .positiveText(R.string.go_on)
			   .negativeText(R.string.cancel)
			   .callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						cleanCache();
					}
					
					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).show();
			break;
		case R.id.diagnostics_setting:
			Intent i = new Intent(this, DiagnosticsActivity.class);
 			startActivity(i);
			break;
		case R.id.about_us:
			Intent intent2 = new Intent(this, WebViewActivity.class);
			String aboutUrl = SharePrefUtils.getGeneralConfig(this,
					"client.aboutUs.url");
			intent2.putExtra("url", aboutUrl);
			intent2.putExtra("showTitle", "yes");
			intent2.putExtra("with_share", false);
			startActivity(intent2);
			break;

		case R.id.btn_exit:
			// The exit sheet is built once on first use and then reused for later clicks.
			if (mExitDialog == null) {
				initSheetDialog();
			}
			mExitDialog.show();
			break;
		default:
			break;
		}
	}
	
	private JeRecyclerBottomSheetDialog mExitDialog;

	/**
	 * Builds a five-row sheet whose adapter positions are fixed: 0 exit, 1 separator, 2 logout, 3
	 * wide separator, 4 cancel. The click listener switches on those same numbers, so reordering
	 * the list means changing the cases too.
	 */
	private void initSheetDialog() {
		List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<JeRecyclerBottomSheetDialog.BaseMenuItem>();
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory
				.createRemarkableTextMenuItem(R.string.exit_app,
						R.color.signature_color, R.string.exit_app_info, R.drawable.icon_shutdown_n));
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
		
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory
				.createRemarkableTextMenuItem(R.string.logout,
						R.color.signature_color, R.string.logout_app, R.drawable.icon_contactaction_n));
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red));

		JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
					case 0:
						// Each action dismisses the sheet before leaving the screen, so it is not
						// left attached to a finishing activity.
						if (mExitDialog != null && mExitDialog.isShowing()){
							mExitDialog.dismiss();
						}
						fallbackToExit();
						break;
					case 2:
						if (mExitDialog != null && mExitDialog.isShowing()){
							mExitDialog.dismiss();
						}
						fallbackToLogin();
						break;
					case 4:
						if (mExitDialog != null && mExitDialog.isShowing()){
							mExitDialog.dismiss();
						}
						break;
					default:
						// A click reported for any other position, such as a separator at 1 or 3,
						// throws IllegalArgumentException.
						throw new IllegalArgumentException("no such type");
				}
			}
		};

		mExitDialog = new JeRecyclerBottomSheetDialog(this);
		JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter(this, menuList, clickListener);
		mExitDialog.setAdapter(adapter);
	}

	
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		// Every toggle is saved at once; there is no separate save step, and ids not listed here
		// are ignored.
		switch(arg0.getId()){
		case R.id.voice_switch_btn:
			PrefUtils.setRing(this, isChecked);
			break;
		case R.id.vibrator_switch_btn:
			PrefUtils.setViberate(this, isChecked);
			break;
		case R.id.notify_show_msg_switch_btn:
			PrefUtils.setShowMsgContent(this, isChecked);
			break;
		case R.id.keyboard_sound_switch_btn:
			PrefUtils.setSoftphoneKeyboardSound(this,isChecked);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for the opposite of the stored state: if the lock is on, the lock activity is opened to
	 * turn it off.
	 */
	private void openOrCloseAppsPWLock() {
		boolean currentLockState = PrefUtils.getAppsPasswordLockEnabled(this);
		showAppsPasswordLockActivity(!currentLockState);
	}
	
	private void showAppsPasswordLockActivity(boolean isOpen) {
		LockManager<AppsPasswordLockActivity> lockManager = LockManager.getInstance();
		AppLock appLock = lockManager.getAppLock();
		Intent intent = new Intent(this, AppsPasswordLockActivity.class);
		// For both setup directions the forgot option is hidden and cancel is shown, so the user
		// can back out; onActivityResult restores the normal options.
		if (isOpen){//用户需要开启应用密码
			appLock.setShouldShowForgot(false);
			appLock.setShouldShowCancel(true);
			intent.putExtra("type", 0);//type is '0' which is needed to open 
			startActivityForResult(intent, REQUEST_CODE_ENABLE_PINLOCK);
		} else {
			appLock.setShouldShowForgot(false);
			appLock.setShouldShowCancel(true);
			// Type 1 marks the disable flow, paired with REQUEST_CODE_DISABLE_PINLOCK so the
			// result goes to the disable handlers.
			intent.putExtra("type", 1);
			startActivityForResult(intent, REQUEST_CODE_DISABLE_PINLOCK);
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded by the bind flag because an early exit in onCreate never bound the service.
		if(mBinded){
        	unbindService(mServiceConnection);
        	mBinded = false;
        }
		JeLog.d(TAG, "onDestory");
	}
	
	/**
	 * Fall back to exit.
	 */
	public void fallbackToExit(){
		// The exit flag is saved before MainActivity starts, so MainActivity can act on either the
		// stored flag or the fallback_to_exit extra.
		SharePrefUtils.saveExitFlagPreferece(this, true); 
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fallback_to_exit", true);
		startActivity(intent);
		finish();
	}
	/**
	 * Fall back to login.
	 */
	@Override
	public void fallbackToLogin(){
		// The saved password is cleared before the logout flag is set, so the login screen reached
		// through MainActivity cannot sign in again with the old password.
		SharePrefUtils.clearPasswordPreferece(this);
		SharePrefUtils.saveLogoutFlagPreferece(this, true); 
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fallback_to_login", true);
		startActivity(intent);
		(this).finish();
	}
	
	
		
		
		public void getCacheSize(){
			// Sums the sizes of the nine cache directories on a background task and delivers the
			// formatted string to the main-thread target.
			ThreadGlide.with(this).doInBackground("async_getSize", new Task<String>() {

				@Override
				public String doInBackground() {
					long totalSize = 0;
					try {
						// The whole sum is one expression, so an IOException from any directory
						// leaves totalSize at 0 rather than at a partial total.
						totalSize = FileManageUtil.getSize(new File(PathUtils.IMAGE_RECV_PATH)) +
								FileManageUtil.getSize(new File(PathUtils.FILE_RECV_PATH)) +
								FileManageUtil.getSize(new File(PathUtils.IMAGE_CACHE_PATH)) +
								FileManageUtil.getSize(new File(PathUtils.AVATAR_DIR)) +
								FileManageUtil.getSize(new File(PathUtils.IMAGE_RECV_PATH_MID)) +
								FileManageUtil.getSize(new File(PathUtils.IMAGE_RECV_PATH_LARGE)) +
								FileManageUtil.getSize(new File(PathUtils.ORG_TEMP_DIR)) +
								FileManageUtil.getSize(new File(PathUtils.UPGRADE_FILE_DIR)) +
								FileManageUtil.getSize(new File(PathUtils.VOIP_QOS_LOG_DIR));
					} catch (IOException e) {
						e.printStackTrace();
					}
					return FileManageUtil.convertSize(totalSize);
					}
				}).forTarget(new SimpleTarget<String>() {

					@Override
					public void onFinished(String result) {
						super.onFinished(result);
						mCacheSizeText.setText(result);
					}
				});
			
		}
		
		public void cleanCache(){
			// The dialog blocks the screen while deleting. Its key listener consumes BACK, so the
			// user cannot dismiss it before the delete finishes.
			mProgressDialog = DialogUtils.showDoingDialog(this, getResources().getString(R.string.tip), getResources().getString(R.string.clean_cache_ing));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			ThreadGlide.with(this).doInBackground("async_getSize", new Task<String>() {

				@Override
				public String doInBackground() {
					// Deletes the same nine directories that getCacheSize measures, so the two
					// stay in step when a path is added or removed.
					FileManageUtil.deleteFiles(new File(PathUtils.IMAGE_RECV_PATH));
					FileManageUtil.deleteFiles(new File(PathUtils.FILE_RECV_PATH));
					FileManageUtil.deleteFiles(new File(PathUtils.IMAGE_CACHE_PATH));
					FileManageUtil.deleteFiles(new File(PathUtils.IMAGE_RECV_PATH_MID));
					FileManageUtil.deleteFiles(new File(PathUtils.IMAGE_RECV_PATH_LARGE));
					FileManageUtil.deleteFiles(new File(PathUtils.AVATAR_DIR));
					FileManageUtil.deleteFiles(new File(PathUtils.ORG_TEMP_DIR));
					FileManageUtil.deleteFiles(new File(PathUtils.UPGRADE_FILE_DIR));
					FileManageUtil.deleteFiles(new File(PathUtils.VOIP_QOS_LOG_DIR));
					// Returns a fixed "0M" instead of measuring again; onFinished shows it as the
					// new cache size.
					return "0M";
				}
			}).forTarget(new SimpleTarget<String>() {

				@Override
				public void onFinished(String result) {
					super.onFinished(result);
					if(mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					Toast.makeText(SettingActivity.this, R.string.clean_cache_suc, Toast.LENGTH_SHORT).show();
					mCacheSizeText.setText(result);
				}
			});
		}
		
		/**
		 * Runs the organisation update in stages: connection check, membership check, download URL
		 * request, download, JSON parse, database sync. Each stage is published so the dialog text
		 * can change, and the final code picks the toast and the tip icon.
		 */
		private class CheckOrgVersionTask extends AsyncTask<Void, Integer, Integer> {
			private static final int UPDATE_ORG_START = 0;
			private static final int UPDATE_ORG_CHECKING = 1;
			private static final int UPDATE_ORG_DOWNLOADING = 2;
			private static final int UPDATE_ORG_PARSEING = 3;
			private static final int UPDATE_ORG_SYNC = 4;
			private static final int UPDATE_ORG_FINISHED = 5;
			private static final int UPDATE_ORG_FAILED = 6;
			private static final int UPDATE_ORG_NO_RESPONE = 7;
			private static final int UPDATE_USER_NOT_IN_ORG = 8;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = DialogUtils.showDoingDialog(SettingActivity.this, getResources().getString(R.string.checking_update), 
						getResources().getString(R.string.sending_request));
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_BACK;
					}
				});
				
			}
			
			@Override
			protected Integer doInBackground(Void... arg0) {
				// UPDATE_ORG_START is returned unchanged when the XMPP connection is down;
				// onPostExecute has no case for it, so the dialog closes with no message.
				int result = UPDATE_ORG_START;
				try {
					if(mXmppConnection.isConnected()){
						mXmppConnection.getTenement(Tenement.TYPE_LOAD_DB);
						
						//判断用户是否在组织架构中
						int sum = ContactVsGroupHelper.getHelperInstance(SettingActivity.this).getCountByJid(mJid);
						if(sum <= 0){//不在组织架构中的禁止更新
							result = UPDATE_USER_NOT_IN_ORG;
							return result;
						}
						
						String downloadUrl = mNewOrgManager.requireOrgDownLoadUrl(null, 2);
						if(!TextUtils.isEmpty(downloadUrl)){
							// The service uses this exact string to report nothing new, which
							// counts as success and clears every tenement's newer flag.
							if(downloadUrl.equals("no_available_version")){ 
								result = UPDATE_ORG_FINISHED;
								TenementHelper.getHelperInstance(SettingActivity.this).setAllTenementHasNoNewer();
								return result;
							}
							publishProgress(UPDATE_ORG_DOWNLOADING);
							String fullLocalFileName = mNewOrgManager.downloadOrgFile(downloadUrl);
							if(!TextUtils.isEmpty(fullLocalFileName)){
								publishProgress(UPDATE_ORG_PARSEING);
								// The database sync runs only after a successful parse; a failed
								// parse or an empty local file name ends as UPDATE_ORG_FAILED.
								if(mNewOrgManager.parseJsonFile(fullLocalFileName)){
									publishProgress(UPDATE_ORG_SYNC);
									mNewOrgManager.DataBaseSync();
									result = UPDATE_ORG_FINISHED;
									TenementHelper.getHelperInstance(SettingActivity.this).setAllTenementHasNoNewer();
								}else{
									result = UPDATE_ORG_FAILED;
								}
							}else{
								result = UPDATE_ORG_FAILED;
							}
						}else{
							result = UPDATE_ORG_NO_RESPONE;
						}
					}
				} catch (RemoteException e) {
					result = UPDATE_ORG_FAILED;
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Stage updates only reword the tip line of the progress dialog, and are dropped
				// once the dialog is gone.
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					switch(values[0]){
					case UPDATE_ORG_CHECKING:
						((TextView)mProgressDialog.findViewById(R.id.tip)).setText(R.string.sending_request);
						break;
					case UPDATE_ORG_DOWNLOADING:
						((TextView)mProgressDialog.findViewById(R.id.tip)).setText(R.string.org_update_downloading);
						break;
					case UPDATE_ORG_PARSEING:
						((TextView)mProgressDialog.findViewById(R.id.tip)).setText(R.string.org_update_parseing);
						break;
					case UPDATE_ORG_SYNC:
						((TextView)mProgressDialog.findViewById(R.id.tip)).setText(R.string.org_update_syncing);
						break;
					}
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				// FAILED and NO_RESPONE show the same error toast and leave the tip icon visible
				// if any newer organisation is still flagged; finished and not-in-org hide it.
				switch(result){
				case UPDATE_ORG_FINISHED:
					mHasNewOrgView.setVisibility(View.GONE);
					Toast.makeText(SettingActivity.this, R.string.update_org_success, Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_ORG_FAILED:
					if (TenementHelper.getHelperInstance(SettingActivity.this).hasAnyNewerOrg()){
						mHasNewOrgView.setVisibility(View.VISIBLE);
					}
					Toast.makeText(SettingActivity.this, R.string.check_update_error, Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_ORG_NO_RESPONE:
					if (TenementHelper.getHelperInstance(SettingActivity.this).hasAnyNewerOrg()){
						mHasNewOrgView.setVisibility(View.VISIBLE);
					}
					Toast.makeText(SettingActivity.this, R.string.check_update_error, Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_USER_NOT_IN_ORG:
					mHasNewOrgView.setVisibility(View.GONE);
					Toast.makeText(SettingActivity.this, R.string.str_function_limitted, Toast.LENGTH_SHORT).show();
					break;
				}
				// Clearing the field here is what lets the next click on the update row start a
				// new task.
				mUpdateOrgTask = null;
			}
		}
		
		/**
		 * Fetches the server's version through the version manager on a worker thread. Only the
		 * passive mode shows progress and result dialogs.
		 */
		class CheckVersionTask extends AsyncTask<Void, Void, Version>{
			int type = 0;
			public CheckVersionTask(int type){
				this.type = type;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(type == PASSIVE_UPDATE){
					mProgressDialog = DialogUtils.showDoingDialog(SettingActivity.this, getResources().getString(R.string.checking_update), 
							getResources().getString(R.string.sending_request));
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_BACK;
						}
					});
				}
			}
			
			@Override
			protected Version doInBackground(Void... params) {
				Version serverQiXinVersion = null;
				try {
					serverQiXinVersion = mVersionManager.checkVersion();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return serverQiXinVersion;
			}
			@Override
			protected void onPostExecute(Version result) {
				super.onPostExecute(result);
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				// The progress dialog is dismissed before this check, so an auto run still closes
				// any dialog currently held in mProgressDialog.
				if(type == AUTO_UPDATE) return;
				if(result != null){
					// Whether a newer version exists is read from the stored flag; the returned
					// Version supplies only the version string and the data for the alert.
					if(SharePrefUtils.hasNewVersion(SettingActivity.this)){
						mNewVersionText.setText(String.format(getResources().getString(R.string.new_version), result.getVersionStr()));
						mNewVersionText.setVisibility(View.VISIBLE);
						mHasNewVersionView.setVisibility(View.VISIBLE);
						DialogUtils.showHasNewVerAlert(SettingActivity.this, result,null);
					}else{
						mNewVersionText.setVisibility(View.GONE);
						mHasNewVersionView.setVisibility(View.GONE);
						DialogUtils.showNoNewVerAlert(SettingActivity.this);
					}
				}else{
					// A null result, whether returned by the service or caused by a
					// RemoteException, is shown as a check error.
					DialogUtils.showCommonDialog(SettingActivity.this, getResources().getString(R.string.check_update_error), null);
				}
			}
		}

		/**
		 * Queries the conference manager for the remaining call time on its own thread and hands
		 * the result to availMinHandler with arg1 set to 1.
		 */
		private class GetAvailMinThread extends Thread{
			
			@Override
			public void run() {
				try {
					CallTimeLimit callTimeLimit = mConferenceManager.checkAvailMinute();
					Message msg = availMinHandler.obtainMessage();
					msg.arg1 = 1;
					msg.obj = callTimeLimit;
					availMinHandler.sendMessage(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Created during field initialisation, so it is tied to the thread that constructs the
		 * activity (the main thread) and may update mAvailMin directly.
		 */
		private Handler availMinHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.arg1){
				case 1:
					CallTimeLimit callTimeLimit = (CallTimeLimit) msg.obj;
					// A null limit or disabled local calls both show the acquire error; otherwise
					// the minutes are followed by the unit string, so 30 minutes shows as 30 plus
					// that unit.
					if(callTimeLimit != null && callTimeLimit.isLocalCallEnable()){
						mAvailMin.setText(callTimeLimit.getLocalCallMin() +
								getResources().getString(R.string.minute));
					}else{
						mAvailMin.setText(getResources().getString(R.string.acquire_error));
					}
					break;
				}
			}
		};
}
