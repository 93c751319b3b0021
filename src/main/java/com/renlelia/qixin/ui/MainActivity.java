/*
 * Hosts the app's main tabbed screen and links it to a separately running core service. onCreate
 * sends the user to the welcome screen if that service is not running; otherwise it binds to it.
 * The views are built only after the binding connects: initOnService, then initActionBar, then
 * initViews, then setListeners. The service's managers raise callbacks (connection, login, user
 * status, organisation, version, app list, phone) on their own threads, and each one posts its UI
 * work to the main thread. Account-level events end in fallbackToLogin, which unregisters, unbinds
 * and stops the service before finishing.
 */
package com.renlelia.qixin.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.AppAgent;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.SubMenuItem;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.adapter.RecyclerPopupAdapter;
import com.renlelia.qixin.ui.compatibility.SystemBarDelegate;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.ui.fragment.ConferenceFragment;
import com.renlelia.qixin.ui.fragment.MultipleContactFragment;
import com.renlelia.qixin.ui.fragment.NavigationFragment;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.ui.fragment.SessionFragment;
import com.renlelia.qixin.ui.listener.AppUpdateListener;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.LoginListener;
import com.renlelia.qixin.ui.listener.MsgInviteUserListener;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;
import com.renlelia.qixin.ui.listener.VersionListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.DragFrameLayout;
import com.renlelia.qixin.ui.widget.FragmentPagerAdapter;
import com.renlelia.qixin.ui.widget.JeFloatingActionButton;
import com.renlelia.qixin.ui.widget.JeFloatingActionButtonGroup;
import com.renlelia.qixin.ui.widget.NavigatorInfo;
import com.renlelia.qixin.ui.widget.RecyclerPopupWindow;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of its four page fragments and of the navigation drawer
 * fragment, and the popup's rotate hooks, so those fragments and the popup can report back to this
 * activity.
 */
public class MainActivity extends JeActivity implements PhoneFragment.Callbacks,
        ConferenceFragment.OnFragmentInteractionListener,
        NavigationFragment.OnFragmentInteractionListener,
        RecyclerPopupWindow.PlayRotateAnimation,
        MultipleContactFragment.OnFragmentInteractionListener{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult when the password-level check asks the user to
     * change the password.
     */
    private static final int REQUEST_MODIFY_PWD = 0;


    private MyPagerAdapter mMyPagerAdapter;

    /**
     * Page indexes into the pager. They must match the order of NAVIGATOR_ICONS, because pages are
     * built in that order and these constants are used to fetch fragments with getItem.
     */
    private static final int PAGE_MESSAGE = 0;
    private static final int PAGE_PHONE = 1;
    private static final int PAGE_CONFERENCE = 2;
    private static final int PAGE_CONTACTS = 3;
    /**
     * mLastPosition is the tab chosen by the last page change, and onNewIntent falls back to it
     * when no tab extra is given. mInitPosition stays 0 until the first page change and is then
     * set to -1 for good; see updateNavTextView.
     */
    private int mLastPosition = 0;
    private int mInitPosition = 0;

    /**
     * Reason codes passed to updateNetworkWarning. That method only logs them; the session
     * fragment receives just the failed flag and the seconds.
     */
    private static final int OFFLINE_UNCONNECT = 1;
    private static final int RECONNECT_FAILED = 2;
    private static final int SERVER_ERROR = 3;
    private static final int NETWORK_ERROR = 4;

    /**
     * One entry per pager page, pairing a title string with the fragment class that initTabs
     * instantiates by reflection. Its order sets the page indexes.
     */
    private static final NavigatorInfo[] NAVIGATOR_ICONS = {
        new NavigatorInfo(R.string.fragment_message_text, SessionFragment.class),
        new NavigatorInfo(R.string.tab_phone_text, PhoneFragment.class),
        new NavigatorInfo(R.string.fragment_conference_text, ConferenceFragment.class),
        new NavigatorInfo(R.string.fragment_contacts_text, MultipleContactFragment.class),
    };

    private ViewPager mViewPager;
    private Handler mHandler;
    /**
     * True while bound to the core service. Each unbind path checks it first, because unbinding a
     * connection that is not bound throws IllegalArgumentException.
     */
    private boolean mBinded = false;
    /**
     * Explicit intent that names the core service component. It is used for bindService and for
     * stopService.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Binder proxies obtained from the core service in initOnService. They stay null until the
     * service connects, so code that can run earlier must check them.
     */
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private ISessionManager mSessionManager;
    private IAppManager mAppManager;
    private IConferenceManager mConferenceManager;
    private IContactManager mContactManager;
    private IVersionManager mVersionManager;
    private INewOrgManager mNewOrgManager;
    private ISipPhoneManager mPhoneManager;
    private String mMyJid;

    /**
     * Listener objects are created once per activity, so the same instances can later be passed to
     * the matching remove calls in removedFromRecentApp, fallbackToLogin and fallbackToExit.
     */
    private MyConnectionListener mConnectionListener = new MyConnectionListener();
    private MyLoginListener mLoginListener = new MyLoginListener();
    private MyUserInfoListener mUserInfoListener = new MyUserInfoListener();
    private MyMsgInviteUserListener mMsgInviteUserListener = new MyMsgInviteUserListener();
    private MyMsgRemoveUserListener mMsgRemoveUserListener = new MyMsgRemoveUserListener();
    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();
    private MyVersionListener mVersionListener = new MyVersionListener();
    private MyAppUpdateListener mAppUpdateListener = new MyAppUpdateListener();
    private MySipPhoneListener mSipPhoneListener = new MySipPhoneListener();

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private AppBarLayout mAppBarLayout;


    private int mAppBarLayoutOffset;
    private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;

    private View mUnreadMsgView;
    private View mMissedCallView;
    private View mMissedConfView;
    private View mReNewableContactView;
    private View mAppsView;

    private View mActionView;
    private MenuItem mAddItem;
    private RecyclerPopupWindow mAddPopupWindow;

    /**
     * Items of the "add" popup grid. The list is built when the popup is first opened and rebuilt
     * by MyAppUpdateListener; the two fixed item fields are reused on each rebuild.
     */
    private ArrayList<SubMenuItem> mSubMenuItems = null;
    private SubMenuItem mNewRoomMenuItem = null;
    private SubMenuItem mConfMenuItem = null;
    private SubMenuItem mAddFriendMenuItem = null;
    private RecyclerPopupAdapter mRecyclerPopupAdapter = null;

    private Dialog mCommonDialog;

    private Dialog mVersionUpdateDialog;

    /**
     * Call details delivered by an in_call intent. The defaults are -1 and an empty ID until such
     * an intent arrives. mIsBackToMain is passed on to the session fragment's in-call tip.
     */
    private int mCid = -1;
    private String mConfID = "";
    private boolean mIsBackToMain = false;

    /**
     * Single connection object, so bind and unbind always refer to the same connection.
     */
    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    /**
     * Fragment that receives new-version notices from MyVersionListener. It is set when a fragment
     * implementing the interface attaches.
     */
    private IOnHasNewAppVersionListener mOnHasNewAppVersionListener;

    /**
     * The most recently attached fragment that implements the interface replaces any earlier one.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment != null && fragment instanceof IOnHasNewAppVersionListener) {
            mOnHasNewAppVersionListener = (IOnHasNewAppVersionListener)fragment;
        }
    }

    /**
     * Clears the version listener whichever fragment detaches, so a notice arriving afterwards is
     * dropped until another implementing fragment attaches.
     */
    @Override
    public void onDetachFragment(Fragment fragment) {
        mOnHasNewAppVersionListener = null;
    }

    /**
     * Views are not built here. Content is inflated, then the service is bound, and all view setup
     * waits for MyServiceConnection.onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a running core service this screen cannot work, so it hands over to the welcome
        // screen and finishes. The password check and analytics setup below still run in that
        // case.
        if (!JeApplication.isCoreServiceRunning(MainActivity.this)) {
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            MainActivity.this.finish();
        } else {
            // Resets the application-wide flag to 0 once the main screen is really shown.
            JeApplication.mNeed2Activity = 0;
            setContentView(R.layout.activity_main);

            // Posts the resident notification with general info each time the screen is created.
            ResidentInfo residentInfo = new ResidentInfo();
            residentInfo.setGeneralInfo();
            NotificationUtils.sendResidentNotification(MainActivity.this, residentInfo);

            // A handler on the main looper is how binder-thread callbacks reach the UI thread. It
            // is null when the service was not running, and most callbacks check that before
            // posting.
            mHandler = new Handler(Looper.getMainLooper());
            // BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this activity's
            // visibility. The result is kept so later unbinds happen only after a successful bind.
            if (!mBinded) {
                mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
            }

            JeLog.d(TAG, "onCreate");
        }

        // Runs the password check whichever branch was taken above.
        checkPasswordLevel();

        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Does not call super, so nothing is written to outState and there is no fragment state for
     * the framework to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns true when the key was handled. Back presses never finish the activity: each branch
     * either closes the drawer, lets a fragment consume the press, or sends the user to the home
     * screen while this activity stays alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean independent = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer takes the first back press, and only the drawer closes.
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                independent = true;
            } else if (mViewPager != null && mViewPager.getCurrentItem() == PAGE_PHONE) {
                PhoneFragment phoneFragment = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_PHONE);
                if (phoneFragment.onKeyDown(keyCode, event)) {
                    return true;
                }
                // ACTION_MAIN with CATEGORY_HOME opens the launcher. FLAG_ACTIVITY_NEW_TASK puts
                // it in its own task, so this activity is moved to the background instead of
                // finishing.
                Intent main = new Intent(Intent.ACTION_MAIN);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.addCategory(Intent.CATEGORY_HOME);
                startActivity(main);
                independent = true;
            } else if (mViewPager != null && mViewPager.getCurrentItem() == PAGE_CONFERENCE) {
                ConferenceFragment conferenceFragment = (ConferenceFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_CONFERENCE);
                if (conferenceFragment.onKeyDown(keyCode, event)) {
                    return true;
                }
                Intent main = new Intent(Intent.ACTION_MAIN);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.addCategory(Intent.CATEGORY_HOME);
                startActivity(main);
                independent = true;
            } else {
                Intent main = new Intent(Intent.ACTION_MAIN);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.addCategory(Intent.CATEGORY_HOME);
                startActivity(main);
                independent = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            independent = true;
        } else {
            independent = super.onKeyDown(keyCode, event);
        }

        return independent;
    }

    /**
     * Order matters: initTabs creates mViewPager, which initFabs and setListeners both use.
     */
    @Override
    protected void initViews() {
        initTabs();
        initLeftNaviView();
        initFabs();
    }

    /**
     * On API 21 and later the window draws the system bar backgrounds itself, and the status bar
     * is made transparent so the content and drawer show through.
     */
    @Override
    protected final void fitContentViewInSysBarV21(SystemBarDelegate systemBarDelegate) {
        super.fitContentViewInSysBarV21(systemBarDelegate);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        systemBarDelegate.setStatusBarColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * On API 19 the status bar can only be translucent. The drawer is set to fit system windows,
     * and a filler view with the default bar colour, as tall as the top inset, is inserted at
     * index 0 of the main content so the toolbar is not drawn under the status bar.
     */
    @Override
    protected final void fitContentViewInSysBarV19(SystemBarDelegate systemBarDelegate) {
        super.fitContentViewInSysBarV19(systemBarDelegate);
        final ViewGroup drawerlayout = (ViewGroup) getViewById(R.id.drawer_layout);
        drawerlayout.setClipToPadding(false);
        drawerlayout.setFitsSystemWindows(true);
        systemBarDelegate.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        final ViewGroup mainContentView = (ViewGroup) getViewById(R.id.main_content);
        final View viewBelowStatusbar = new View(MainActivity.this);
        final int defaultStatusbarColor = systemBarDelegate.getDefaultSystembarColor();
        viewBelowStatusbar.setBackgroundColor(defaultStatusbarColor);
        // -1 is MATCH_PARENT for the width. The height is the status bar inset reported by the
        // delegate.
        final ViewGroup.LayoutParams mainLP = new ViewGroup.LayoutParams(-1, systemBarDelegate.getPixelInsetTop(false));
        viewBelowStatusbar.setLayoutParams(mainLP);
        mainContentView.addView(viewBelowStatusbar, 0);
    }

    /**
     * Sets up the floating action button group that follows the pager.
     */
    private void initFabs() {
        DragFrameLayout dragFrameLayout = (DragFrameLayout)findViewById(R.id.dragLayout);
        JeFloatingActionButtonGroup fabg = (JeFloatingActionButtonGroup)findViewById(R.id.fabgroup);
        // Both sides of this comparison are the same literal, so the condition is true and the
        // group is made invisible. The listener wiring in the else branch is not reached.
        if ("woqi".equalsIgnoreCase("woqi")) {
            fabg.setVisibility(View.INVISIBLE);
        } else {
            fabg.setVisibility(View.VISIBLE);
            fabg.addExcludeIndex(PAGE_CONTACTS);
            fabg.setupWithViewPager(mViewPager, dragFrameLayout);
            fabg.addOnFabSelectedListener(new JeFloatingActionButtonGroup.OnFabSelectedListener() {
                @Override
                public void onFabSelected(JeFloatingActionButton fab) {
                    switch (fab.getId()) {
                        case R.id.fab_main_group: {
                            onFabMainGroupSelected(fab);
                            break;
                        }
                        case R.id.fab_main_conf: {
                            onFabMainConfSelected(fab);
                            break;
                        }
                        case R.id.fab_main_friend: {
                            onFabMainFriendSelected(fab);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    private void onFabMainGroupSelected(JeFloatingActionButton fab) {
        onGroupSelected();
    }

    private void onFabMainConfSelected(JeFloatingActionButton fab) {
        onConfSelected();
    }

    private void onFabMainFriendSelected(JeFloatingActionButton fab) {
        onFriendSelected();
    }

    /**
     * Starts group-chat creation. The shared pick list is cleared and seeded with the current
     * user's bare JID, so the creator is already picked when PickMemberActivity opens. The
     * creator's nickname is passed as the admin name. A RemoteException skips the launch.
     */
    public void onGroupSelected() {
        try {
            // parseBareAddress strips the resource part of a full JID: user@host/res becomes
            // user@host.
            String pickJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
            mContactManager.getPickList().clearPickList();
            mContactManager.getPickList().addPickedContact(new PickContact(pickJid, false));
            String nickName = VcardHelper.getHelperInstance(this).getNickNameByJid(pickJid);
            Intent pickMemberIntent = new Intent(MainActivity.this, PickMemberActivity.class);
            pickMemberIntent.putExtra("pick_member_type", PickMemberActivity.PICK_TYPE_CREATE_GROUP);
            pickMemberIntent.putExtra("admin_name", nickName);
            startActivity(pickMemberIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new conference. The pick list and the conference member list are reset, and the
     * current user is added as chairman. PickMemberActivity then opens with FROM_NEW_CONFERENCE,
     * also after a RemoteException in the setup. It does not open when the conference privilege is
     * off, a call is already in progress, or the chairman's vCard is not in the local database.
     */
    public void onConfSelected() {
        // The literal comparison is always true, so the outcome depends only on the stored
        // conference permission. Without it the user sees a tip dialog and nothing else happens.
        if ("woqi".equalsIgnoreCase("woqi")
                && !PrefUtils.getConferenceEnabled(this)) {
            String message = this.getResources().getString(R.string.conference_no_privilege_tips);
            Dialog dialog = DialogUtils.showCommonDialog(this, message, null);
            dialog.show();
            return;
        }
        // An active SIP call blocks starting a conference, and the method returns without
        // feedback. If the check itself fails with a RemoteException, the flow continues.
        try {
            if (mCoreService.getSipPhoneManager().isCalling()) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The pick list and member list live in the service, so they must be cleared here.
        // Otherwise members from an earlier pick would carry over.
        try {
            String chairmanJid = mCoreService.getXmppConnection().getBareXmppUser();
            mCoreService.getContactManager().getPickList().clearPickList();
            mCoreService.getConferenceManager().clearMembersList();
            //add chairman to pick list
            Vcard chairmanVcard = mCoreService.getVcardManager().getVcardFromDB(chairmanJid);
            // Without a cached vCard for the chairman there is no number to offer, so the
            // conference is abandoned before the picker opens.
            if (chairmanVcard == null) {
                return;
            }
            PhoneNum chairManNum;
            // Since the literal test is true, the work mobile is tried first and the SIP account
            // is used only if the mobile is missing or empty. The else branch reverses that order.
            if ("woqi".equalsIgnoreCase("woqi")) {
                chairManNum = chairmanVcard.getWorkCell();
                if (chairManNum == null || TextUtils.isEmpty(chairManNum.getPhoneNum())) {
                    chairManNum = chairmanVcard.getSipAccount();
                }
            } else {
                chairManNum = chairmanVcard.getSipAccount();
                if (chairManNum == null || TextUtils.isEmpty(chairManNum.getPhoneNum())) {
                    chairManNum = chairmanVcard.getWorkCell();
                }
            }
            // A chairman with a number goes into the pick list with that number. With neither
            // number, the first entry of the vCard's phone list is only marked checked. The
            // chairman is still added to the member list below, with a null number.
            if (chairManNum != null) {
                PickContact contact = new PickContact(chairmanJid, chairManNum, false);
                mContactManager.getPickList().addPickedContact(contact);
            } else if (!(chairmanVcard.getPhoneList().size() == 0) && chairmanVcard.getPhoneList().get(0) != null) {
                PhoneNum phoneNum = chairmanVcard.getPhoneList().get(0);
                phoneNum.setCheck(true);
            }

            //add chairman to members list
            mCoreService.getConferenceManager().getMembersList().add(
                    new ConfMemberInfo(chairmanVcard, chairManNum));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached after the setup, including after a RemoteException in it. It is not reached when
        // the vCard was missing.
        Intent intent = new Intent(MainActivity.this, PickMemberActivity.class);
        intent.putExtra("from", PickMemberActivity.FROM_NEW_CONFERENCE);
        startActivity(intent);
    }

    /**
     * Opens the invite-friend screen with the current user's bare JID as the "jid" extra. If the
     * JID lookup throws, the screen still opens, without the extra.
     */
    public void onFriendSelected() {
        Intent inviteIntent = new Intent(MainActivity.this, InviteFriendActivity.class);
        String friendJid;
        try {
            friendJid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
            inviteIntent.putExtra("jid", friendJid);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        startActivity(inviteIntent);
    }

    /**
     * Builds the pager's fragments from NAVIGATOR_ICONS, puts them in MyPagerAdapter, links the
     * TabLayout, and replaces each tab with a custom view whose tip dot the refresh* methods
     * toggle later.
     */
    private void initTabs() {
        mViewPager = (ViewPager) getViewById(R.id.viewpager);

        List<Fragment> fragments = new ArrayList<>();
        List<String> fragmentTitles = new ArrayList<>();
        // A class that fails to instantiate is only logged and skipped. Its title is then skipped
        // too, and every later page shifts down one index, which breaks the PAGE_* lookups.
        for (NavigatorInfo info : NAVIGATOR_ICONS) {
            try {
                fragments.add((Fragment) info.getClazz().newInstance());
                fragmentTitles.add(getResources().getString(info.getNameId()));
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException when new Instance fragment.");
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException when new Instance fragment.");
            }
        }

        // The support fragment manager is used because the pages are support-library fragments.
        mMyPagerAdapter = new MyPagerAdapter(
                getSupportFragmentManager(), fragments, fragmentTitles);
        mViewPager.setAdapter(mMyPagerAdapter);

        TabLayout tabLayout = (TabLayout) getViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Custom views are kept in fields by index: 0 unread messages, 1 missed calls, 2 missed
        // conferences, 3 contacts, anything further the apps view.
        for (int idx = 0; idx < tabLayout.getTabCount(); ++idx) {
            View customView = mMyPagerAdapter.getTabView(idx);
            if (idx == 0) {
                mUnreadMsgView = customView;
            } else if (idx == 1) {
                mMissedCallView = customView;
            } else if (idx == 2) {
                mMissedConfView = customView;
            } else if (idx == 3) {
                mReNewableContactView = customView;
            } else {
                mAppsView = customView;
            }

            // make text selected
            if (idx == 0) {
                TextView curPosTextView = (TextView) getViewById(mUnreadMsgView, R.id.main_navigator_text);
                curPosTextView.setSelected(true);
            }

            // setupWithViewPager must run first, because it creates one tab per page. Otherwise
            // getTabAt would have no tab to receive the custom view.
            TabLayout.Tab tab = tabLayout.getTabAt(idx);
            tab.setCustomView(customView);
        }
    }

    /**
     * Adds the navigation fragment to the drawer container only if none is there yet, so a
     * fragment that already exists is reused instead of stacked.
     */
    private void initLeftNaviView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss is used because this runs from the service-connected callback,
        // which can fire after the activity's state has been saved.
        Fragment navigationFragment = fm.findFragmentById(R.id.navi_fragment_container);
        if (navigationFragment == null) {
            navigationFragment = createNavigationFragment();
            if (navigationFragment != null) {
                fm.beginTransaction().add(R.id.navi_fragment_container, navigationFragment).commitAllowingStateLoss();
            }
        }

        if (mDrawerLayout != null) {
            setupDrawerContent(mDrawerLayout);
        }
    }

    /**
     * Needs mXmppConnection and mCoreService, so it only works after initOnService. A
     * RemoteException returns null, and initLeftNaviView then adds no fragment.
     */
    protected Fragment createNavigationFragment() {
        NavigationFragment navigationFragment = null;
        try {
            navigationFragment = NavigationFragment.newInstance(mXmppConnection.getBareXmppUser(), mCoreService);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return navigationFragment;
    }

    /**
     * 处理左侧导航更新事件
     *
     * @param naviItemId
     */
    @Override
    public void onNavigationItemSelected(int naviItemId) {
        // The choice is stored on the drawer as a tag instead of acted on at once. The
        // drawer-closed listener in setupDrawerContent reads it and forwards it to the navigation
        // fragment once the close animation ends.
        mDrawerLayout.setTag(R.id.curSelectedNaviItem, naviItemId);
        mDrawerLayout.closeDrawers();
    }

    /**
     * 头像加载事件, homeAsUp's icon must be bundled with tip.
     * @param avaterBmpDrawable
     */
    @Override
    public void onAvatarResourceReady(Drawable avaterBmpDrawable) {
        // When a newer version is known, the avatar is redrawn with a tip badge in its top-right
        // corner before it becomes the toolbar's home icon. 40 dp is converted to pixels for the
        // square size.
        if (SharePrefUtils.hasNewVersion(MainActivity.this)) {
            int diameter = DensityUtils.dip2px(MainActivity.this, 40.0f);
            Drawable tipDrawable = getResources().getDrawable(R.drawable.main_tab_remind);
            avaterBmpDrawable = createTipBitmapDrawable(MainActivity.this, avaterBmpDrawable, tipDrawable, diameter, diameter);
        }
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(avaterBmpDrawable);
    }

    /**
     * Same badging as onAvatarResourceReady, but applied to the fallback drawable used when the
     * avatar fails to load.
     */
    @Override
    public void onAvatarLoadDefault(Drawable errorDrawable) {
        if (SharePrefUtils.hasNewVersion(MainActivity.this)) {
            int diameter = DensityUtils.dip2px(MainActivity.this, 40.0f);
            Drawable tipDrawable = getResources().getDrawable(R.drawable.main_tab_remind);
            errorDrawable = createTipBitmapDrawable(MainActivity.this, errorDrawable, tipDrawable, diameter, diameter);
        }
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(errorDrawable);
    }

    /**
     * Draws the source scaled to width by height into a new ARGB bitmap, then the tip over its
     * top-right quarter-width square. For width 120, tipDiameter is (int)(120*0.25) = 30 and the
     * tip's bounds are 90,0 to 120,30. The source and tip drawables get their bounds changed as a
     * side effect.
     */
    public static BitmapDrawable createTipBitmapDrawable(Context context, Drawable sourceDrawable, Drawable tipDrawable, int width, int height) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        sourceDrawable.setBounds(0, 0, width, height);
        sourceDrawable.draw(canvas);
        int tipDiameter = (int) (width * 0.25f);
        tipDrawable.setBounds(width - tipDiameter, 0, width, tipDiameter);
        tipDrawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), target);
    }

    /**
     * The drawer listener resets the selection to -1 on each open. On close it passes whatever
     * onNavigationItemSelected stored, so a drawer dismissed without a choice sends -1 to the
     * fragment.
     */
    private void setupDrawerContent(final DrawerLayout drawerLayout) {
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setTag(R.id.curSelectedNaviItem, -1);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // callback the fragment and invoke the right action
                int selectNaviItemId = (Integer) drawerLayout.getTag(R.id.curSelectedNaviItem);
                // The fragment is looked up again at close time, so the one currently in the
                // container is the one that receives the callback.
                NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navi_fragment_container);
                if (navigationFragment != null) {
                    navigationFragment.onNavigationItemSelected(selectNaviItemId);
                }
            }
        });
    }

    /**
     * Called from onServiceConnected after initViews, because mViewPager must exist by then.
     */
    @Override
    protected void setListeners() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // While the pager scrolls, its parent is told not to take the touch stream, so a
                // horizontal swipe stays with the pager.
                mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int position) {
                updateNavTextView(position);
            }
        });
    }

    /**
     * Installs the toolbar as the action bar with the home button as a menu icon.
     * onAvatarResourceReady or onAvatarLoadDefault later replaces that icon with the user's
     * avatar.
     */
    @Override
    protected void initActionBar() {
        mAppBarLayout = (AppBarLayout) getViewById(R.id.appbar);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);

        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }


    /**
     * Adds a search action and an "add" action whose custom action view opens a popup grid.
     * mActionView is kept so onShow and onDismiss can rotate it, and mAddItem so onResume can stop
     * its animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false from its click handler after starting the search screen, with a fade
        // transition in place of the default one.
        MenuItem search = menu.add(R.string.search_hint);
        search.setIcon(R.drawable.tlb_search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MobclickAgent.onEvent(MainActivity.this, "Search");
                Intent intent = new Intent(MainActivity.this, UniverseSearchActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                return false;
            }
        });

        SubMenu addMenu = menu.addSubMenu(R.string.str_buttonadd);
        MenuItem addItem = addMenu.getItem();
        mAddItem = addItem;
        addItem.setIcon(R.drawable.tlb_plus);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Inflated with a null parent, so the layout's root attributes are not applied to a
        // parent. The view only serves as the action view.
        ImageView addActionView = (ImageView) LayoutInflater.from(MainActivity.this).inflate(R.layout.add_action_view, null);
        addItem.setActionView(addActionView);
        mActionView = addItem.getActionView();
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "tlb_add");
                // The popup and its items are built on the first click and cached, so later clicks
                // only show the existing popup. App list changes reach it through
                // MyAppUpdateListener.
                if (mAddPopupWindow == null) {
                    RecyclerPopupWindow popupWindow = new RecyclerPopupWindow(MainActivity.this,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setPlayRotateAnimation(MainActivity.this);
                    // Reuses the list object across rebuilds, so MyAppUpdateListener's later
                    // rebuild acts on the same list the adapter was given.
                    if (mSubMenuItems == null) {
                        mSubMenuItems = new ArrayList<>();
                    } else {
                        mSubMenuItems.clear();
                    }
                    mNewRoomMenuItem = new SubMenuItem(getResources().getString(R.string.new_room), R.drawable.icon_add_group_selector);
                    mNewRoomMenuItem.setOnClickListener(new SubMenuItem.OnClickListener() {
                        @Override
                        public void onClick(SubMenuItem menuItem) {
                            onGroupSelected();
                        }
                    });
                    mSubMenuItems.add(mNewRoomMenuItem);

                    mConfMenuItem = new SubMenuItem(getResources().getString(R.string.sub_make_conference), R.drawable.icon_add_conf_selector);
                    mConfMenuItem.setOnClickListener(new SubMenuItem.OnClickListener() {
                        @Override
                        public void onClick(SubMenuItem menuItem) {
                            onConfSelected();
                        }
                    });
                    mSubMenuItems.add(mConfMenuItem);

                    mAddFriendMenuItem = new SubMenuItem(getResources().getString(R.string.sub_business_friend), R.drawable.icon_add_friend_selector);
                    mAddFriendMenuItem.setOnClickListener(new SubMenuItem.OnClickListener() {
                        @Override
                        public void onClick(SubMenuItem menuItem) {
                            onFriendSelected();
                        }
                    });

                    // Each locally stored app adds one item. Apps without an icon get a default
                    // drawable, and the app's URL is stored on the item for the click handler.
                    List<AppAgent> apps = AppHelper.getHelperInstance(MainActivity.this).getApps();
                    for (final AppAgent app : apps) {
                        SubMenuItem appItem = new SubMenuItem(app.getName());
                        if (TextUtils.isEmpty(app.getIcon())) {
                            appItem.setIconResId(R.drawable.icon_add_attandance_selector);
                        } else {
                            appItem.setIcon(app.getIcon());
                        }
                        appItem.setUrl(app.getUrl());
                        appItem.setOnClickListener(new SubMenuItem.OnClickListener() {
                            @Override
                            public void onClick(SubMenuItem menuItem) {
                                // 应用菜单中的应用
                                String url = menuItem.getUrl();
                                // Empty URLs do nothing. The value "broadcast" opens the
                                // public-account screen for the app's ID. Any other value is
                                // opened in the web view.
                                if (!TextUtils.isEmpty(url)) {
                                    if (url.equals("broadcast")) {
                                        String tid = app.getAppId();
                                        Intent pubAccIntent = new Intent(MainActivity.this, PublicAccountActivity.class);
                                        pubAccIntent.putExtra("tenementId", tid);
                                        startActivity(pubAccIntent);
                                    } else {
                                        try {
                                            // The user identifier is fetched from the connection's
                                            // system properties and stored on the application. If
                                            // the call throws, the identifier from an earlier
                                            // fetch, if any, is used.
                                            JeApplication.mIdentify = mXmppConnection.getSystemProperty("client.oauth.userIdentify");
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        // The "#chat_redirect" marker in the URL is replaced by
                                        // the identifier parameter: path/app#chat_redirect with
                                        // identifier abc becomes path/app&userIdentify=abc. URLs
                                        // without the marker pass through unchanged.
                                        Intent urlIntent = new Intent(MainActivity.this, WebViewActivity.class);
                                        urlIntent.putExtra("url", url.replace("#chat_redirect",
                                                String.format("&userIdentify=%s", JeApplication.mIdentify)));
                                        urlIntent.putExtra("showTitle", "yes");
                                        urlIntent.putExtra("with_share", false);
                                        startActivity(urlIntent);
                                    }
                                }
                            }
                        });
                        mSubMenuItems.add(appItem);
                    }

                    // Registers the activity as the popup's rotate-animation target before showing
                    // it, and anchors the popup below the toolbar.
                    mRecyclerPopupAdapter = new RecyclerPopupAdapter(mSubMenuItems, MainActivity.this);
                    popupWindow.showAsGrid(4, mRecyclerPopupAdapter);
                    popupWindow.setTouchable(true);
                    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.showAsDropDown(mToolbar);
                    mAddPopupWindow = popupWindow;
                } else {
                    // Later clicks reuse the cached popup and its current item list.
                    mAddPopupWindow.showAsDropDown(mToolbar);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's home button, the avatar icon, opens the left drawer. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean independent = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                independent = true;
                break;
            default:
                independent = super.onOptionsItemSelected(item);
        }
        return independent;
    }

    /**
     * Sends the saved password to the server's password check over JSON-RPC. The outcome arrives
     * in RPCCheckPasswordLevelListener.
     */
    private void checkPasswordLevel() {
        JSONRPCCallerAux.getRPCCaller(MainActivity.this, new RPCCheckPasswordLevelListener()).checkPassword(SharePrefUtils.getPassword(this));
        JeLog.d(TAG, "check Password level");
    }

    /**
     * Passes the warning state to the session fragment on page 0. It returns quietly when the
     * views are not built yet, the adapter has been cleared in onDestroy, or page 0 is not a
     * SessionFragment. failedReason is only logged.
     */
    private void updateNetworkWarning(boolean failed, int leftTime, int failedReason) {
        Log.i(TAG, "failed:" + failed + " &failedReason:" + failedReason);
        if (mViewPager == null) {
            Log.d(TAG, "contentView is null...");
            return; // no need to update ui
        }

        MyPagerAdapter adapter;
        if ((adapter = (MyPagerAdapter) mViewPager.getAdapter()) == null) {
            return;
        }

        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }

        // Page 0 is the messages page in NAVIGATOR_ICONS, which is why index 0 is cast to
        // SessionFragment once the type check passes.
        Fragment fragment = adapter.getItem(0);
        if (fragment == null || !(fragment instanceof SessionFragment)) {
            return;
        }
        ((SessionFragment) fragment).updateNetworkWarning(failed, leftTime);
    }

    /**
     * Same guards as updateNetworkWarning. It forwards the back-to-main flag so the session
     * fragment can show or hide its in-call tip.
     */
    public void updateInCallTip(boolean isBackToMain) {
        if (mViewPager == null) {
            Log.d(TAG, "contentView is null...");
            return; // no need to update ui
        }
        MyPagerAdapter adapter;
        if ((adapter = (MyPagerAdapter) mViewPager.getAdapter()) == null) {
            return;
        }

        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }

        Fragment fragment = adapter.getItem(0);
        if (fragment == null || !(fragment instanceof SessionFragment)) {
            return;
        }
        ((SessionFragment) fragment).updateInCallTip(isBackToMain);
    }

    public int getCid() {
        return mCid;
    }

    public String getConfID() {
        return mConfID;
    }

    public void setIsBackToMain(boolean isBackToMain) {
        mIsBackToMain = isBackToMain;
    }

    public boolean isBackToMain() {
        return mIsBackToMain;
    }

    /**
     * flag is a View visibility constant, for example View.VISIBLE or View.GONE, applied to the
     * tip dot of that tab's custom view. Before initTabs runs the view is null and the call does
     * nothing.
     */
    public void refreshUnReadMsg(int flag) {
        if (mUnreadMsgView != null) {
            mUnreadMsgView.findViewById(R.id.main_navigator_tip).setVisibility(flag);
        }
    }

    public void refreshMissedCall(int flag) {
        if (mMissedCallView != null) {
            mMissedCallView.findViewById(R.id.main_navigator_tip).setVisibility(flag);
        }
    }

    public void refreshMissedConf(int flag) {
        if (mMissedConfView != null) {
            mMissedConfView.findViewById(R.id.main_navigator_tip).setVisibility(flag);
        }
    }

    /**
     * Unlike the other refresh methods, this one works out visibility itself by asking the
     * tenement data whether any organisation has newer data.
     */
    public void refreshContactHasNew() {
        if (mReNewableContactView != null) {
            if (TenementHelper.getHelperInstance(this).hasAnyNewerOrg()) {
                mReNewableContactView.findViewById(R.id.main_navigator_tip).setVisibility(View.VISIBLE);
            } else {
                mReNewableContactView.findViewById((R.id.main_navigator_tip)).setVisibility(View.GONE);
            }
        }
    }

    public void refreshAppsHasNew(int flag) {
        if (mAppsView != null) {
            mAppsView.findViewById(R.id.main_navigator_tip).setVisibility(flag);
        }
    }

    /**
     * Unregisters the connection and login listeners, unbinds, sends the user home, stops the core
     * service and finishes. The mBinded check keeps a second call from unbinding twice.
     */
    public void fallbackToExit() {
        if (mBinded) {
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Unbinding comes before stopService, so the stop does not leave this activity holding
            // a binding to a stopped service.
            unbindService(mServiceConnection);
            mBinded = false;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopService(CORE_SERVICE_INTENT);
        finish();
    }

    /**
     * Popup shown: the add icon turns by the rotate_quarter animation. setFillAfter keeps it at
     * the final angle after the animation ends.
     */
    @Override
    public void onShow() {
        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_quarter);
        animation.setFillAfter(true);
        mActionView.startAnimation(animation);
    }

    /**
     * Popup dismissed: rotate_left turns the icon back, and it also stays at its end angle.
     */
    @Override
    public void onDismiss() {
        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_left);
        animation.setFillAfter(true);
        mActionView.startAnimation(animation);
    }

    /**
     * When the binding connects, the binder is wrapped as ICoreService. If the service reports it
     * has not started, the user goes to the welcome screen. Otherwise the activity's setup runs in
     * order.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If isStarted throws a RemoteException, the exception is only printed and setup
                // goes on as if the service had started.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                    MainActivity.this.finish();
                    JeLog.e(TAG, "service is not started yet, but stay in " + TAG);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // initOnService must come first, because initViews builds the navigation fragment from
            // mXmppConnection and mCoreService.
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Result of checkPasswordLevel. On error code 605 it shows a dialog with the server's message
     * that leads to the change-password screen.
     */
    private class RPCCheckPasswordLevelListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String jsonString) {
            JeLog.d(TAG, "password is legal");
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            int code = e.getErrorCode();

            JSONObject jsonObj = null;
            try {
                // The exception message must be a JSON object with a "message" field. Any other
                // form throws JSONException, which is printed, and no dialog is shown.
                jsonObj = new JSONObject(e.getMessage());
                final String message = jsonObj.getString("message");
                JeLog.e(TAG, "error ==> code [" + code + "], message [" + message + "]");

                // The RPC callback is not assumed to run on the UI thread, so the dialog is posted
                // through mHandler. If onCreate skipped creating the handler, no dialog appears.
                if (605 == code && mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCommonDialog = DialogUtils.showCommonDialog(MainActivity.this, message, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mCommonDialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, ModifyPasswordActivity.class);
                                    intent.putExtra("modify_type", 2);
                                    startActivityForResult(intent, REQUEST_MODIFY_PWD);
                                }
                            });
                            mCommonDialog.show();
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Phone callbacks arrive on a binder thread, so each one moves to the UI thread. There it
     * swaps the ongoing-call notification and refreshes the session page's in-call tip.
     */
    private class MySipPhoneListener extends SipPhoneListener {
        @Override
        public void onCallFinish() throws RemoteException {
            // Call ended: the call notification is cancelled and the in-call tip is updated from
            // mIsBackToMain.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResidentInfo mResidentInfo = new ResidentInfo();
                    mResidentInfo.setGeneralInfo();
                    NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, MainActivity.this);
                    updateInCallTip(mIsBackToMain);
                }
            });
        }

        @Override
        public void onCallConnected(int callId, long callLogId) throws RemoteException {
            // Call connected: a call notification built from the on-phone resident info is posted.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResidentInfo mResidentInfo = new ResidentInfo();
                    mResidentInfo.setOnPhoneInfo();
                    NotificationUtils.sendCallNotification(MainActivity.this, mResidentInfo);
                    updateInCallTip(mIsBackToMain);
                }
            });
        }
    }

    /**
     * Rebuilds the add-popup items when the service reports a changed app list. The group and
     * conference items come first, then one item per app, built with the same rules as in
     * onCreateOptionsMenu.
     */
    private class MyAppUpdateListener extends AppUpdateListener {
        @Override
        public void onAppListUpdate() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Before the popup has been opened, the adapter and list are null and nothing
                    // is done. The first opening then reads the current app list anyway.
                    if (mRecyclerPopupAdapter != null && mSubMenuItems != null) {
                        mSubMenuItems.clear();
                        mSubMenuItems.add(mNewRoomMenuItem);
                        mSubMenuItems.add(mConfMenuItem);
                        List<AppAgent> apps = AppHelper.getHelperInstance(MainActivity.this).getApps();
                        for (final AppAgent app : apps) {
                            SubMenuItem appItem = new SubMenuItem(app.getName());
                            if (TextUtils.isEmpty(app.getIcon())) {
                                appItem.setIconResId(R.drawable.icon_add_attandance_selector);
                            } else {
                                appItem.setIcon(app.getIcon());
                            }
                            appItem.setUrl(app.getUrl());
                            appItem.setOnClickListener(new SubMenuItem.OnClickListener() {
                                @Override
                                public void onClick(SubMenuItem menuItem) {
                                    String url = menuItem.getUrl();
                                    if (!TextUtils.isEmpty(url)) {
                                        if (url.equals("broadcast")) {
                                            String tid = app.getAppId();
                                            Intent pubAccIntent = new Intent(MainActivity.this, PublicAccountActivity.class);
                                            pubAccIntent.putExtra("tenementId", tid);
                                            startActivity(pubAccIntent);
                                        } else {
                                            try {
                                                JeApplication.mIdentify = mXmppConnection.getSystemProperty("client.oauth.userIdentify");
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                            Intent urlIntent = new Intent(MainActivity.this, WebViewActivity.class);
                                            urlIntent.putExtra("url", url.replace("#chat_redirect",
                                                    String.format("&userIdentify=%s", JeApplication.mIdentify)));
                                            urlIntent.putExtra("showTitle", "yes");
                                            urlIntent.putExtra("with_share", false);
                                            startActivity(urlIntent);
                                        }
                                    }
                                }
                            });
                            mSubMenuItems.add(appItem);
                        }
                        mRecyclerPopupAdapter.setSubMenuItems(mSubMenuItems);
                        mRecyclerPopupAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Handles version pushes from the service on the main thread. An upgrade is announced only
     * when the version string and download URL are both present. Only "force" updates open the
     * blocking dialog.
     */
    private class MyVersionListener extends VersionListener {
        @Override
        public void onVersionUpdate(final Version version) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // needUpgrade compares the pushed version string with the installed app.
                    // Anything not newer is ignored.
                    if (VersionUtils.needUpgrade(getApplicationContext(), version.getVersionStr())) {
                        if (TextUtils.isEmpty(version.getVersionStr()) || TextUtils.isEmpty(version.getDownloadUrl())) {
                            JeLog.v(TAG, "Check Version Url is null! Maybe Eim Server has no apk file.");
                        } else {
                            // The attached fragment is told about the new version whatever its
                            // update type, so it can show its own marker.
                            if (mOnHasNewAppVersionListener != null) {
                                Log.i(TAG, "服务器推送消息: 有新版本应用");
                                mOnHasNewAppVersionListener.onHasNewAppVersion(version);
                            }
                            // Only forced updates open the alert here. Dismissing it finishes the
                            // activity, so the user cannot keep using an old forced-out version.
                            if (version.getUpdateType().equals("force")) {
                                // force version update
                                mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(MainActivity.this, version, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (version.getUpdateType().equals("force")) {
                                            mVersionUpdateDialog.dismiss();
                                            MainActivity.this.finish();
                                        } else {
                                            SharePrefUtils.setDelayedVersion(getApplicationContext(), version.getVersionStr());
                                            mVersionUpdateDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Organisation events from the service. Events tied to a JID are acted on only when that JID
     * is the current user's bare JID. Dialogs and fragment refreshes are posted to the main
     * thread.
     */
    private class MyNewOrgListener extends NewOrgListener {
        @Override
        public void onAcceptOrgInviteSuccess(String jid, String adminId, String tid)
                throws RemoteException {
            // Compares against the bare JID, so the resource part of the connection's full user
            // string does not block the match.
            if (jid.equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                MainActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPager != null) {
                            PhoneFragment phoneFragment = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_PHONE);
                            // After joining an organisation the dialpad is refreshed only if the
                            // phone page has already been shown to the user once.
                            if (phoneFragment != null && phoneFragment.isFirstUserVisible)
                                phoneFragment.refreshDialpadVisiable();
                        }
                    }
                });
            }
        }

        @Override
        public void onReceiveOrgRemove(String jid, String tid, String tenementName, String adminId, String adminName)
                throws RemoteException {
            if (jid.equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                // The message is built on the callback thread, using the admin name and
                // organisation name as the format arguments, then shown as a warning dialog
                // together with a dialpad refresh.
                if (mHandler == null)
                    return;
                String formatString = String.format(MainActivity.this.getResources().getString(R.string.receive_org_remove), adminName, tenementName);
                MainActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showWarningDialog(MainActivity.this, formatString, true);

                        if (mViewPager != null) {
                            PhoneFragment phoneFragment = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_PHONE);
                            if (phoneFragment != null)
                                phoneFragment.refreshDialpadVisiable();
                        }
                    }
                });
            }
        }

        @Override
        public void onMsgCreateTenement(String id, String operator, String from) throws RemoteException {
            Log.d(TAG, "onMsgCreateTenement is called");
            // Uses a fresh main-looper handler, so this runs even when mHandler is null. The
            // dialog cannot be cancelled, and confirming it sends the user back to login.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    dialog.setTip(MainActivity.this.getResources().getString(R.string.create_team_on_another_client));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            MainActivity.this.fallbackToLogin();
                        }
                    });
                    dialog.show();
                }
            });
        }

        @Override
        public void onAsAdmin(String tid) throws RemoteException {
            // The organisation name is read from the local tenement data by its ID and inserted
            // into the format string for the dialog.
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(MainActivity.this
                    .getResources().getString(R.string.str_get_admin), tenementName);
            MainActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }

        @Override
        public void onLoseAdmin(String tid) throws RemoteException {
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(MainActivity.this.getResources().getString(R.string.str_lose_admin), tenementName);
            MainActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }

        @Override
        public void onUpdateTenement(String tid) throws RemoteException {
            MainActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshContactHasNew();
                }
            });
        }

        @Override
        public void onDeleteTenement(String tid) throws RemoteException {
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(MainActivity.this
                    .getResources().getString(R.string.str_destroy_team_admin), tenementName);
            MainActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }
    }

    /**
     * Background fetch of the user's own vCard through the vcard manager, only when the local
     * database does not have it yet.
     */
    private class LoadInfoUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (!VcardHelper.getHelperInstance(MainActivity.this).isVcardExit(
                        mCoreService.getXmppConnection().getBareXmppUser())) {
                    mCoreService.getVcardManager().getVcards(new JeMap(mCoreService
                            .getXmppConnection().getBareXmppUser(), "0"), true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Background startup upkeep. It refreshes the local copy of system contacts when their version
     * changed, loads them into the service, and then resets the status of chat rooms, messages,
     * non-text messages and offline files left unfinished by an earlier exit.
     */
    private class LoadLocalContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String preVersion = PrefUtils.getSysContactVersion(MainActivity.this);
                String version = LocalContactHelper.getHelperInstance(MainActivity.this)
                        .getSystemContactVersion();
                // The new version is saved before the import. If saveContactsToDB then fails, the
                // next start sees equal versions and skips the import.
                PrefUtils.saveSysContactVersion(MainActivity.this, version);
                // Example: stored version 5 and current version 6 copy the contacts into the
                // database again. Equal versions only load what is already stored.
                if (!preVersion.equals(version)) {
                    JeLog.d(TAG, "preVersion is not equals version");
                    LocalContactHelper.getHelperInstance(MainActivity.this).saveContactsToDB();
                } else {
                    JeLog.d(TAG, "preVersion equals version");
                }

                // Runs in both cases, so the service's local contact manager always loads from the
                // database.
                mCoreService.getLocalContactManager().loadFromDB();
                // 取消已下载但因应用退出而没更改过状态的聊天室
                ChatRoomHelper.getHelperInstance(MainActivity.this).updateChatRoomState();
                // 取消已发送但因应用退出而没更改过状态的消息(包括图文混合, 非文本消息)
                MessageHelper.getHelperInstance(MainActivity.this).updateMessageSendState();
                NonTextMessageHelper.getHelperInstance(MainActivity.this).updateNonTextMessageStatus();
                OfflineFileHelper.getHelperInstance(MainActivity.this).updateOfflineFileStatus();
            } catch (Exception e) {
                // Catches any exception, and that exception stops all the steps after it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Asks the version manager on a background thread, then on the UI thread shows the update
     * alert. The alert is skipped when this version was postponed before, when no new version is
     * flagged, or when the alert is already showing.
     */
    class CheckVersionTask extends AsyncTask<Void, Void, Version> {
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
        protected void onPostExecute(final Version result) {
            super.onPostExecute(result);
            if (result != null) {
                final String type = result.getUpdateType();
                final String version = result.getVersionStr();
                // 用户忽略过的版本不再提示
                String delayedVersion = SharePrefUtils.getDelayedVersion(MainActivity.this);
                // A postponed version string matching the server's is not offered again. An empty
                // stored value never blocks the alert.
                if (TextUtils.isEmpty(delayedVersion) || !delayedVersion.equals(version)) {
                    if (SharePrefUtils.hasNewVersion(MainActivity.this)
                            && (mVersionUpdateDialog == null || !mVersionUpdateDialog.isShowing())) {
                        mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(MainActivity.this, result, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For a forced update the button finishes the activity. Otherwise
                                // it saves the version as postponed, so this check skips it next
                                // time, and closes the alert.
                                if (type.equals("force")) {
                                    MainActivity.this.finish();
                                } else {
                                    SharePrefUtils.setDelayedVersion(MainActivity.this, version);
                                    mVersionUpdateDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Removal from an organisation: the saved password is cleared and the logout flag set at once
     * on the callback thread. A dialog that cannot be cancelled then lets the user confirm before
     * local data is wiped.
     */
    private class MyMsgRemoveUserListener extends MsgRemoveUserListener {
        @Override
        public void onRemoveUserMsg(String tenementId, String tenementName, String adminName)
                throws RemoteException {
            SharePrefUtils.clearPasswordPreferece(MainActivity.this);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            final String tenement = tenementName;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.dialog_acc_exception_tips), tenement));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            //清除本地数据库
                            UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + "_dyqx.db");
                            // The per-user database, whose name comes from the preference plus a
                            // fixed suffix, is deleted first, then user preferences are cleared,
                            // and only then the login screen is shown.
                            PrefUtils.clearUserPref(MainActivity.this);
                            MainActivity.this.fallbackToLogin();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Invitation to an organisation: shows a tip with the admin and organisation names. Confirming
     * sends the user back to login, and no local data is cleared.
     */
    private class MyMsgInviteUserListener extends MsgInviteUserListener {
        @Override
        public void onInviteUserMsg(String tenementId, String tenementName, String adminName)
                throws RemoteException {
            final String admin = adminName;
            final String tenement = tenementName;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.dialog_acc_add_tips),
                            admin, tenement));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            MainActivity.this.fallbackToLogin();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * User status and role changes pushed by the contact manager.
     */
    private class MyUserInfoListener extends UserInfoListener {
        @Override
        public void onUserStatusChanged(final String oldStatus, final String newStatus)
                throws RemoteException {
            Log.d(TAG, "oldStatus : [" + oldStatus + "], newStatus : [" + newStatus + "]");
            // Only the "dimission" status acts. It clears credentials and sets the logout and
            // account-deleted flags, deletes the per-user database and preferences, and goes to
            // login directly from the callback, without a dialog.
            if (newStatus.equals("dimission")) {
                SharePrefUtils.clearPasswordPreferece(MainActivity.this);
                SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
                SharePrefUtils.saveAccDeletedPreferece(MainActivity.this, true);
                //清除本地数据库
                UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + "_dyqx.db");
                PrefUtils.clearUserPref(MainActivity.this);

                // Runs on the callback thread, not through the handler.
                MainActivity.this.fallbackToLogin();
            }
        }

        @Override
        public void onUserRoleChanged(final String oldRole, final String newRole)
                throws RemoteException {
            JeLog.d(TAG, "oldRole : [" + oldRole + "], newRole : [" + newRole + "]");
            // Any role change clears the saved password and sets the logout flag before the dialog
            // is shown, so the next start requires logging in again.
            SharePrefUtils.clearPasswordPreferece(MainActivity.this);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    // The three branches cover every case. A change from "normal" is a grant, a
                    // change to "normal" is a removal, and any other change is a change between
                    // admin roles. Any role other than "tenementAdmin" is named as super admin.
                    // Example: tenementAdmin to normal uses cancel_permission_tips with the
                    // tenement-admin label.
                    if (oldRole.equals("normal")) {
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.give_permission_tips),
                                newRole.equals("tenementAdmin") ?
                                        MainActivity.this.getResources().getString(R.string.tenement_admin) :
                                        MainActivity.this.getResources().getString(R.string.tenement_superadmin)));
                    } else if (newRole.equals("normal")) {
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.cancel_permission_tips),
                                oldRole.equals("tenementAdmin") ?
                                        MainActivity.this.getResources().getString(R.string.tenement_admin) :
                                        MainActivity.this.getResources().getString(R.string.tenement_superadmin)));
                    } else if (!oldRole.equals("normal") && !newRole.equals("normal")) {
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.change_permission_tips),
                                oldRole.equals("tenementAdmin") ?
                                        MainActivity.this.getResources().getString(R.string.tenement_admin) :
                                        MainActivity.this.getResources().getString(R.string.tenement_superadmin),
                                newRole.equals("tenementAdmin") ?
                                        MainActivity.this.getResources().getString(R.string.tenement_admin) :
                                        MainActivity.this.getResources().getString(R.string.tenement_superadmin)));
                    }
                    // The dialog cannot be cancelled, so the user must confirm, which goes to
                    // login.
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            MainActivity.this.fallbackToLogin();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Connection events from the XMPP connection. They feed the session page's network warning or
     * force a return to login.
     */
    private class MyConnectionListener extends ConnectionListener {
        @Override
        public void connectionClosedOnError(final int errorCode)
                throws RemoteException {
            if (mHandler != null) {
                // Clears the vCard subscriptions on the callback thread before the UI reacts. It
                // runs only when mHandler exists.
                mCoreService.getVcardManager().clearVcardSubscribe();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Server and network errors only show a warning. The others return to login, and
                        // a deleted account also deletes the user database and preferences first. Any other
                        // code is ignored.
                        switch (errorCode) {
                            case REASON_SERVER_ERROR:
                                JeLog.d(TAG, "Server is error!");
                                MainActivity.this.updateNetworkWarning(true, 0, SERVER_ERROR);
                                break;
                            case REASON_NETWORK_ERROR:
                                JeLog.d(TAG, "Network is error!");
                                MainActivity.this.updateNetworkWarning(true, 0, NETWORK_ERROR);
                                break;
                            case REASON_CONFLICT:
                                JeLog.d(TAG, "MainActivity finish because of ACCOUNT_CONFLICT 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_PASSWORD_CHANGED:
                                JeLog.d(TAG, "MainActivity finish because of PASSWORD_CHANGE 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_ACCOUNT_DELETED:
                                JeLog.d(TAG, "MainActivity finish because of ACCOUNT_DELETED 1!");
                                //清除本地数据库
                                UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + "_dyqx.db");
                                PrefUtils.clearUserPref(MainActivity.this);

                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_ACCOUNT_LIMITED:
                                JeLog.d(TAG, "MainActivity finish because of ACCOUNT_STATUS_LIMITED 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_COMPANY_DELETED:
                                JeLog.d(TAG, "MainActivity finish because of COMPANY_DELETED 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_COMPANY_LIMITED:
                                JeLog.d(TAG, "MainActivity finish because of COMPANY_STATUS_LIMITED 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            case REASON_RESOURCE_DELETED:
                                JeLog.d(TAG, "MainActivity finish because of RESOURCE_DELETED 1!");
                                MainActivity.this.fallbackToLogin();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void reconnectingIn(final int seconds, final int attempts) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The warning appears only from the second reconnect attempt on. Example:
                        // seconds 10 and attempts 2 show the warning with 10 seconds. Attempts 0
                        // and 1 show nothing.
                        if (attempts >= 2)
                            MainActivity.this.updateNetworkWarning(true, seconds, RECONNECT_FAILED);
                    }
                });
            }
        }

        /**
         * A successful reconnect clears the warning. The leftTime and reason passed are 0.
         */
        @Override
        public void reconnectionSuccessful() throws RemoteException {
            JeLog.d(TAG, "reconnectionSuccessful in MainActivity\t");
            //此方法需要UI操作，只能在handler发送消息到UI线程里执行
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.updateNetworkWarning(false, 0, 0);
                    }
                });
            }
        }

        @Override
        public void reconnectionFailed() throws RemoteException {
        }

        @Override
        public void didDisconnect() throws RemoteException {
        }
    }

    /**
     * Login progress from the connection, sent to the same network warning.
     */
    private class MyLoginListener extends LoginListener {

        @Override
        public void loginingIn(final int seconds) throws RemoteException {
            // While a login is pending, the warning shows the countdown with the offline reason.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.updateNetworkWarning(true, seconds,
                                OFFLINE_UNCONNECT);
                    }
                });
            }
        }

        @Override
        public void authFailed() throws RemoteException {
            JeLog.d(TAG, "MainActivity finish because of PASSWORD_CHANGE 3!");
            // The password-modified flag stays in preferences. initOnService reads it on the next
            // start and sends the user straight back to login.
            SharePrefUtils.savePasswordBeenModifyFlag(MainActivity.this, true);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            MainActivity.this.fallbackToLogin();
        }

        /**
         * Successful login clears the warning.
         */
        @Override
        public void logined() throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.updateNetworkWarning(false, 0, 0);
                    }
                });
            }
        }

    }

    /**
     * Removes the connection and login listeners, unbinds if bound, opens the login screen, stops
     * the core service and finishes this activity.
     */
    public void fallbackToLogin() {
        if (mBinded) {
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(mServiceConnection);
            mBinded = false;
        }

        // On devices whose brand is "google" the login screen starts at once in a new task. On
        // other brands it is scheduled with AlarmManager one second later, so it opens after the
        // current screen finishes and the service stops.
        if (android.os.Build.BRAND.equalsIgnoreCase("google")) {
            Intent i = new Intent(this, AccountDirectLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            // RTC with the current time plus 1000 ms fires one second from now. The alarm does not
            // wake the device if it is asleep.
            AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                    PendingIntent.getActivity(this, 0,
                            new Intent(this, AccountDirectLoginActivity.class), 0));
        }
        // Stopped after unbinding. Stopping alone would leave a bound service running.
        stopService(MainActivity.CORE_SERVICE_INTENT);
        MainActivity.this.finish();
    }

    /**
     * Extras on a new intent control navigation: forced logout or exit, jumping to the contacts
     * tab, storing in-call details, reposting the resident notification, and selecting a tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        if (intent != null) {
            // Login takes precedence over exit when both flags are set.
            if (intent.getBooleanExtra("fallback_to_login", false)) {
                fallbackToLogin();
            } else if (intent.getBooleanExtra("fallback_to_exit", false)) {
                fallbackToExit();
            }

            if (intent.getBooleanExtra("need_to_contact", false)) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(PAGE_CONTACTS, true);
                }
            }

            // In-call details are kept for getCid, getConfID and the in-call tip. Missing extras
            // default to -1, null and false.
            if (intent.getBooleanExtra("in_call", false)) {
                mCid = intent.getIntExtra("cid", -1);
                mConfID = intent.getStringExtra("confID");
                mIsBackToMain = intent.getBooleanExtra("isBackToMain", false);
            } else if (intent.hasExtra("FragmentTabPos")) {
                // A tab-position intent that is not a call reposts the general resident
                // notification.
                ResidentInfo residentInfo = new ResidentInfo();
                residentInfo.setGeneralInfo();
                NotificationUtils.sendResidentNotification(MainActivity.this, residentInfo);
            }

            // Without a tab extra, the last selected tab is selected again. Values outside 0 to
            // count-1 are ignored, so for example 7 does not move the pager.
            int tabPostion = intent.getIntExtra("FragmentTabPos", mLastPosition);
            if (mViewPager != null) {
                PagerAdapter adapter = mViewPager.getAdapter();
                if (adapter != null && tabPostion >= 0 && tabPostion < adapter.getCount()) {
                    mViewPager.setCurrentItem(tabPostion, true);
                }
            }
        }
    }

    /**
     * Closes the add popup at once if it was left open, rebinds if the binding was dropped, and
     * refreshes the in-call tip from the stored flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        // if the popup is showing, close it
        if (mAddPopupWindow != null && mAddPopupWindow.isShowing()) {
            // The icon's animation is cleared first, so it does not stay rotated once the popup
            // closes without its dismiss animation.
            View view = mAddItem.getActionView();
            if (view != null)
                view.clearAnimation();
            mAddPopupWindow.instantDismiss();
        }
        // Needed after fallbackToLogin or fallbackToExit cleared mBinded without finishing being
        // complete. Otherwise it does nothing.
        if (!mBinded) {
            mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        JeLog.d(TAG, "------mIsBackToMain: " + mIsBackToMain);
        updateInCallTip(mIsBackToMain);
        JeLog.d(TAG, "onResume");
    }

    /**
     * When returning to the screen with the connection neither connected nor authenticated, a
     * reconnect is started unless a reconnect thread already exists and is alive.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        JeLog.d(TAG, "onRestart");

        try {
            // 连接已断开时, 若重连线程不存在或已结束则重新连接
            if (ReconnectionManager.getInstance() != null) {
                // Both conditions must be false. A connection that is connected but not
                // authenticated does not trigger a reconnect here.
                if (mXmppConnection != null && (!mXmppConnection.isConnected() && !mXmppConnection.isAuthentificated())) {
                    if (ReconnectionManager.getInstance().getReconnectThread() == null) {
                        JeLog.d(TAG, "reconnectionThread is null , start reconnect");
                        ReconnectionManager.getInstance().reconnect();
                    } else if (!ReconnectionManager.getInstance().isThreadAlive()) {
                        JeLog.d(TAG, "reconnectionThread is not Alive , start reconnect");
                        ReconnectionManager.getInstance().reconnect();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // 不在前台后 onPause
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Empties the adapter's fragment list and then tears down all service links and stops the
     * service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destorySelf, getCount returns 0 and getItem returns null, so later calls to
        // updateNetworkWarning and updateInCallTip return early.
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            ((MyPagerAdapter)mViewPager.getAdapter()).destorySelf();
        }
        removedFromRecentApp();
    }

    /**
     * Removes every listener registered in initOnService from its manager, stops caller-display
     * listening, and unbinds.
     */
    private void removedFromRecentApp() {
        if (mBinded) {
            //取消监听
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                if (mContactManager != null) {
                    mContactManager.removeUserStatusChanged(mUserInfoListener);
                    mContactManager.removeMsgInviteUserListener(mMsgInviteUserListener);
                    mContactManager.removeMsgRemoveUserListener(mMsgRemoveUserListener);
                }
                if (mNewOrgManager != null) {
                    mNewOrgManager.removeNewOrgListener(mNewOrgListener);
                }
                if (mVersionManager != null) {
                    mVersionManager.removeListener(mVersionListener);
                }
                if (mAppManager != null) {
                    mAppManager.removeAppUpdateListener(mAppUpdateListener);
                }
                if (mPhoneManager != null) {
                    mPhoneManager.removePhoneListener(mSipPhoneListener);
                }
                // Caller-display listening is stopped here, during teardown.
                if (mCoreService != null && mCoreService.getCallerDisplayManager() != null) {
                    mCoreService.getCallerDisplayManager().stopTelephoneListen();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            //取消绑定服务
            unbindService(mServiceConnection);
            mBinded = false;
        }
        // Called even when not bound, so the core service is stopped in every destroy.
        stopService(CORE_SERVICE_INTENT);
    }

    /**
     * Takes the managers from the core service and registers the listeners. Two leftover flags,
     * conflict and password changed, send the user to login first. Only the app-update listener
     * has been registered by then.
     */
    @Override
    protected void initOnService() {
        try {
            mXmppConnection = mCoreService.getXmppConnection();
            mSessionManager = mCoreService.getSessionManager();

            mAppManager = mCoreService.getAppManager();
            mAppManager.addAppUpdateListener(mAppUpdateListener);

            mConferenceManager = mCoreService.getConferenceManager();

            // Marks the app as no longer newly installed and stores start mode 12 before the flag
            // checks.
            SharePrefUtils.saveIsNewInstalled(MainActivity.this, false);
            SharePrefUtils.saveStartModeToPreferece(MainActivity.this, 12);
            // A conflict or password-change flag left by an earlier session returns to login
            // before the remaining listeners are registered.
            if (SharePrefUtils.getConflictFlag(MainActivity.this)) {
                JeLog.d(TAG, "MainActivity finish because of ACCOUNT_CONFLICT 2!");
                fallbackToLogin();
                return;
            }
            if (SharePrefUtils.getPasswordBeenModifyFlag(MainActivity.this)) {
                JeLog.d(TAG, "MainActivity finish because of PASSWORD_CHANGE 2!");
                fallbackToLogin();
                return;
            }
            JeLog.d(TAG, "mSipPhoneManager init called");
            // The SIP phone manager is initialised with an empty string before its listener is
            // added below.
            mCoreService.getSipPhoneManager().init("");
            // From here each listener registered has a matching remove call in
            // removedFromRecentApp.
            mXmppConnection.addConnectionListener(mConnectionListener);
            mXmppConnection.addLoginListener(mLoginListener);
            mContactManager = mCoreService.getContactManager();
            mContactManager.addUserStatusChanged(mUserInfoListener);
            mContactManager.addMsgInviteUserListener(mMsgInviteUserListener);
            mContactManager.addMsgRemoveUserListener(mMsgRemoveUserListener);

            mVersionManager = mCoreService.getVersionManager();
            mVersionManager.addVersionListener(mVersionListener);

            mNewOrgManager = mCoreService.getNewOrgManager();
            mPhoneManager = mCoreService.getSipPhoneManager();
            mPhoneManager.addPhoneListener(mSipPhoneListener);

            try {
                // Nested try, so a failure reading the user's JID leaves mMyJid null without
                // skipping the later steps.
                mMyJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            //load cache contacts from db asynchronous
            new LoadLocalContactsTask().executeOnExecutor(Executors.newCachedThreadPool());

            // An offline-login start extra shows the disconnected warning at once and starts a
            // background login with mode 12. Its result arrives through MyLoginListener.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.getBoolean("is_offline_login")) {
                updateNetworkWarning(true, 0, OFFLINE_UNCONNECT);
                mXmppConnection.startLoginInBackground(12);
            }

            // The organisation listener is registered last and only when a manager was returned.
            if (mNewOrgManager != null) {
                mNewOrgManager.addNewOrgListener(mNewOrgListener);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until the service connects.
     */
    public ICoreService getCoreService() {
        return mCoreService;
    }

    @Override
    public int getAppBarLayoutOffset() {
        return mAppBarLayoutOffset;
    }

    /**
     * The messages tab text is selected by hand in initTabs. On the first page change away from 0
     * that selection is cleared. mInitPosition then becomes -1, so later changes only record the
     * position. Example: moving to page 2 first deselects the messages text; moving back later
     * changes nothing here.
     */
    public void updateNavTextView(int position) {
        if (mInitPosition != position && mInitPosition == 0) {
            mUnreadMsgView.findViewById(R.id.main_navigator_text).setSelected(false);
        }
        mInitPosition = -1;
        mLastPosition = position;
    }

    // USE FRAGMENT_PAGER
    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The fragments created in initTabs. getItem returns these same instances, which is how
         * onKeyDown and the organisation listener reach the phone and conference pages.
         */
        public List<Fragment> mFragments;
        public List<String> mFragmentTitles;

        public MyPagerAdapter(FragmentManager fragmentManager,
                              List<Fragment> fragments, List<String> fragmentTitles) {
            super(fragmentManager);
            this.mFragments = fragments;
            this.mFragmentTitles = fragmentTitles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        /**
         * Returns 0 after destorySelf has set the list to null.
         */
        @Override
        public int getCount() {
            return mFragments == null ? 0 : mFragments.size();
        }

        /**
         * Returns null after destorySelf. Otherwise an index outside the list throws
         * IndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragments == null ? null : mFragments.get(position);
        }

        /**
         * Empties and drops the list in onDestroy, so the adapter no longer holds the fragments.
         */
        public void destorySelf() {
            mFragments.clear();
            mFragments = null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Inflates a new tab view each call, with a null parent, and sets its text from
         * NAVIGATOR_ICONS at the same index. The position must be below NAVIGATOR_ICONS.length.
         */
        public View getTabView(int position) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_navigator_item, null);
            TextView tv = (TextView) view.findViewById(R.id.main_navigator_text);
            tv.setText(NAVIGATOR_ICONS[position].getNameId());
            return view;
        }

    }
}
