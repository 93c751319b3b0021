/*
 * Shows a name card for the bare JID passed in the "jid" extra and lets the user change its
 * avatar, edit the profile, open a chat or change the password. Startup runs in a fixed order:
 * onCreate binds the core service, the connection callback fetches the manager proxies and sets
 * the layout, and a LoadVcardInfoAsyncTask fills mVcard first from the local database and then
 * from the network, calling initViews after each step. Avatar changes go through camera or
 * gallery, then a crop screen, and the returned URL is shown in place. A password change reported
 * back through mHandler unbinds the service and sends the user to the login flow.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.dialog.ModifyPasswordDialog;
import com.renlelia.qixin.ui.task.LoadVcardTask;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Card screen for the user's own profile; relies on the parent for mJID, mVcard, mCoreService, the
 * item list and the copy/zoom quick actions.
 */
public class MyNameCardActivity extends VcardItemsActivity
        implements OnClickListener {
    private String TAG = MyNameCardActivity.class.getSimpleName();
    /**
     * Public request code used both to start EditMyProfileActivity and to recognise its result in
     * onActivityResult.
     */
    public static final int NAMECARD_EDITPROFILE = 1;

    private ProgressLayout mProgressLayout;

    /**
     * Request codes for gallery, camera and crop results; onActivityResult switches on them, so
     * they must stay distinct from each other and from NAMECARD_EDITPROFILE.
     */
    private static final int PICTURE_WITH_DATA = 0x02;
    private static final int CAMERA_WITH_DATA = 0x03;
    private static final int IMAGE_EDIT = 0x04;
    private IContactManager mContactManager;
    private IVcardManager mVcardManager;
    private IXmppConnection mXmppConnection;
    private LinearLayout mMessageLayout;
    private LinearLayout mEditLayout;
    private TextView mAccountNameText;

    private CircleImageView mAvatarView;

    private JeRecyclerBottomSheetDialog mAvatarMenuDialog;

    private View mHeadView;

    private RelativeLayout mBottomLayout;

    /**
     * File URI the camera is told to write into; set in doTakePhoto before the camera starts and
     * read back when CAMERA_WITH_DATA returns.
     */
    private Uri mPhotoUri = null;

    /**
     * The load currently running, or null when none is; set by initOnService and by a successful
     * profile edit, cleared on completion or on Back.
     */
    private LoadVcardInfoAsyncTask mLoadVcardAsyncTask = null;
    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * True only while the bind succeeded and no unbind has happened; both onDestroy and the
     * password handler check it so unbindService is called at most once.
     */
    private boolean mBinded = false;

    private boolean mIsAvartarModified = false;

    /**
     * Explicit component intent for the core service, built once in the static block and shared by
     * all instances.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target so a camera result still finds its file after the activity
        // was recreated.
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");
        }
        // Without a running core service there is nothing to bind, so the user is sent to the
        // welcome screen and this screen closes.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            initActionBar();

            // Reduces the extra to its bare address, dropping any resource part; without the extra
            // mJID keeps whatever value it already had.
            if (getIntent().getStringExtra("jid") != null) {
                mJID = StringUtils.parseBareAddress(
                        getIntent().getStringExtra("jid"));
            }

            Log.i(TAG, "mJID: " + mJID);

            // Views are not built here; the layout is set only once the service connects and
            // initOnService runs.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        actionBar.setCustomView(mHeadView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(mHeadView);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
        ((TextView) mHeadView.findViewById(R.id.titleText)).setText(R.string.detail_info);
        mHeadView.findViewById(R.id.tab_more).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds before the unsubscribe below; the manager proxy was obtained earlier, and a
        // failing remote call only logs its RemoteException.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        try {
            if (mContactManager != null) {
                mContactManager.unSubscribe(mJID);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels a load still in progress, so its callbacks do not rebuild views of a
        // closing screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mLoadVcardAsyncTask != null
                && !mLoadVcardAsyncTask.isCancelled()) {
            JeLog.d(TAG, "cancel LoadAsyncTask when Back Button is pressed!");
            mLoadVcardAsyncTask.cancel(true);
            mLoadVcardAsyncTask = null;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "photo_uri" key must match the one read in onCreate.
        outState.putParcelable("photo_uri", mPhotoUri);
    }

    /**
     * Rebuilds the whole card from mVcard, which must be non-null with the layout already set; it
     * is only reached from the load task. A sex value of exactly "1" picks the boy icon and any
     * other value picks the girl icon.
     */
    @Override
    protected void initViews() {
        mAvatarView = (CircleImageView) getViewById(R.id.avatarView);

        getViewById(R.id.namecard_bottom_two).setVisibility(View.GONE);

        mBottomLayout = (RelativeLayout) getViewById(R.id.namecard_bottom_myvcard);
        mBottomLayout.setVisibility(View.VISIBLE);

        mMessageLayout = (LinearLayout) getViewById(R.id.namecard_bottom_message);

        mEditLayout = (LinearLayout) getViewById(R.id.namecard_bottom_edit);

        mAccountNameText = (TextView) getViewById(R.id.name_text);
        // Shows the nickname alone when the English name is empty, otherwise both; nickname "Lee"
        // with English name "Tom" gives "Lee(Tom)".
        mAccountNameText.setText(TextUtils.isEmpty(mVcard.getEngName()) ?
                mVcard.getNickName() : mVcard.getNickName() + "(" + mVcard.getEngName() + ")");

        ((TextView) getViewById(R.id.signature_text)).setText(mVcard.getSignatrue());

        /*设置sex*/
        ((ImageView) getViewById(R.id.sex_view)).setImageResource(mVcard.getSex().equals("1")
                ? R.drawable.icon_boy : R.drawable.icon_girl);

        String url = mVcard.getAvatarUrl();
        // The default avatar is derived from the card's jid and nickname and passed to the loader
        // along with the URL.
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(
                this, mVcard.getJid(), mVcard.getNickName());
        GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, url);

        mVCardItemList = (LinearLayout) getViewById(R.id.profile_items_layout);
        // Clearing the list first matters because initViews can run twice per load, once for the
        // cached card and once for the fetched one, and rows would otherwise be doubled.
        mVCardItemList.removeAllViews();
        if (mVCardItemList.getVisibility() == View.GONE) {
            mVCardItemList.setVisibility(View.VISIBLE);
        }
        showVcardItems();

        setListeners();
    }

    @Override
    protected void setListeners() {
        mAvatarView.setOnClickListener(this);
        mMessageLayout.setOnClickListener(this);
        mEditLayout.setOnClickListener(this);

        // Offers copy and zoom only for non-empty text; returning false leaves the long click
        // unconsumed.
        mAccountNameText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }
        });

        getViewById(R.id.signature_text).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }
        });


    }

    /**
     * Builds a fresh bottom sheet into mAvatarMenuDialog without showing it, so the caller must
     * call show(). Item positions are 0 change avatar, 1 separator, 2 large avatar, 3 wide
     * separator, 4 cancel, and the switch below uses these indices, so adding an item means
     * renumbering the cases.
     */
    private void showAvatarMenu() {
        mAvatarMenuDialog = new JeRecyclerBottomSheetDialog(this);
        List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<JeRecyclerBottomSheetDialog.BaseMenuItem>();

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.change_avatar, R.color.signature_color));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.browse_large_avatar, R.color.signature_color));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red));

        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        // showChangeAvatarMenu replaces mAvatarMenuDialog, so the show() that
                        // follows opens the new sheet rather than the one just dismissed.
                        showChangeAvatarMenu();
                        mAvatarMenuDialog.show();
                        break;
                    case 2:
                        // Records an analytics event before opening the large avatar view.
                        MobclickAgent.onEvent(MyNameCardActivity.this, "avatarView");
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        Intent intent = new Intent(MyNameCardActivity.this, LargeAvatarActivity.class);
                        intent.putExtra("jid", mJID);
                        intent.putExtra("name", mVcard.getNickName());
                        startActivity(intent);
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                        break;
                    case 4:
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        break;
                    default:
                        // Any position other than the three text items throws.
                        throw new IllegalArgumentException("no such type");
                }
            }
        };

        JeRecyclerBottomSheetDialog.BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem> adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem>(this, menuList, clickListener);
        mAvatarMenuDialog.setAdapter(adapter);
    }

    /**
     * Same layout as showAvatarMenu: 0 take photo, 2 pick from albums, 4 cancel, with separators
     * at 1 and 3.
     */
    private void showChangeAvatarMenu() {
        mAvatarMenuDialog = new JeRecyclerBottomSheetDialog(this);
        List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<JeRecyclerBottomSheetDialog.BaseMenuItem>();

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.take_photo, R.color.signature_color));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.modify_img_choose_from_albums, R.color.signature_color));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red));

        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        MobclickAgent.onEvent(MyNameCardActivity.this, "take_photo");
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        // The photo file lives on external storage, so without mounted storage
                        // only a centred toast is shown and the camera is not started.
                        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            android.widget.Toast toast = android.widget.Toast.makeText(MyNameCardActivity.this,
                                    R.string.no_sdcard_no_capture, android.widget.Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            doTakePhoto();
                        }
                        break;
                    case 2:
                        MobclickAgent.onEvent(MyNameCardActivity.this, "choose_from_albums");
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        doPickPicture();
                        break;
                    case 4:
                        if (mAvatarMenuDialog != null && mAvatarMenuDialog.isShowing()) {
                            mAvatarMenuDialog.dismiss();
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("no such type");
                }
            }
        };

        JeRecyclerBottomSheetDialog.BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem> adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem>(this, menuList, clickListener);
        mAvatarMenuDialog.setAdapter(adapter);
    }

    /**
     * Builds "PHOTO_" followed by the current date and time to the second plus ".jpg"; two photos
     * taken in the same second get the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Creates the photo directory if needed, then asks the camera app to write the full-size image
     * into a file URI under it.
     */
    private void doTakePhoto() {
        File extDir = Environment.getExternalStorageDirectory();
        File file = new File(extDir, PathUtils.PHOTO_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }

        File photoFile = new File(file, getPhotoFileName());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stored in a field, not just the intent, because the camera result carries no reliable
        // data and onActivityResult reads this value instead.
        mPhotoUri = Uri.fromFile(photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

        startActivityForResult(intent, CAMERA_WITH_DATA);
    }

    private void doPickPicture() {

        try {
            // Asks for any image type; if no app can handle it the exception is logged and nothing
            // else happens.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(i, PICTURE_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both avatar sources converge on ClipImageViewActivity; its IMAGE_EDIT result carries the
     * uploaded image URL in "image_url".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case NAMECARD_EDITPROFILE:
                if (resultCode == RESULT_OK) {
                    // A successful profile edit reloads the card from database and network on a
                    // new executor.
                    mLoadVcardAsyncTask = new LoadVcardInfoAsyncTask(mCoreService);
                    mLoadVcardAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                }
                break;
            case PICTURE_WITH_DATA:
                // The result code is not checked here; a cancelled pick is skipped only because it
                // brings no data URI.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    Intent i1 = new Intent(this, ClipImageViewActivity.class);
                    i1.putExtra("image_source", uri.toString());
                    // Only the gallery path passes "upload_time" to the crop screen.
                    i1.putExtra("upload_time", 1);
                    startActivityForResult(i1, IMAGE_EDIT);
                }
                break;
            case CAMERA_WITH_DATA:
                if (resultCode == RESULT_OK) {
                    // mPhotoUri is kept by onSaveInstanceState and restored in onCreate if the
                    // activity was recreated while the camera was open. If it is still null here,
                    // the result is dropped with a warning.
                    if (mPhotoUri == null) {
                        JeLog.w(TAG, "OMG, uri is null!");
                        break;
                    }
                    JeLog.d(TAG, mPhotoUri.toString());
                    Intent i1 = new Intent(this, ClipImageViewActivity.class);
                    i1.putExtra("image_source", mPhotoUri.toString());
                    startActivityForResult(i1, IMAGE_EDIT);
                }
                break;
            // A non-empty "image_url" means the new avatar is ready; it is shown at once and
            // RESULT_OK tells the caller the profile changed, while an empty one shows a network
            // error toast.
            case IMAGE_EDIT:
                if (data != null) {
                    String tmpUrl = data.getStringExtra("image_url");
                    if (!TextUtils.isEmpty(tmpUrl)) {
                        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(
                                this, mVcard.getJid(), mVcard.getNickName());
                        GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, tmpUrl);
                        setResult(RESULT_OK);
                    } else {
                        android.widget.Toast.makeText(this,
                                R.string.network_wrong,
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two-phase load: onPreExecute shows the cached card right away, and onPostExecute swaps in
     * the card the base task fetched, if any.
     */
    class LoadVcardInfoAsyncTask extends LoadVcardTask {

        public LoadVcardInfoAsyncTask(ICoreService coreService) {
            super(coreService);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress view stays up until either a cached card is found or the fetch
            // finishes.
            mProgressLayout.showProgress();

            try {
                // Reads the locally stored card through the manager proxy; a RemoteException
                // leaves mVcard as it was.
                mVcard = mVcardManager.getVcardFromDB(mJID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // With no cached card an empty Vcard for mJID is used so later calls on mVcard do not
            // hit null, and the views wait for the fetch.
            if (mVcard == null) {
                mVcard = new Vcard(mJID);
            } else {
                mProgressLayout.showContent();
                initViews();
            }

            // Hands the jid and the cached card's version to the base task before its background
            // work runs.
            setJid(mJID);
            setVersion(mVcard.getVersion());
        }

        @Override
        protected void onPostExecute(Vcard vcard) {
            super.onPostExecute(vcard);

            // A null result keeps the cached or placeholder card and does not rebuild the views.
            if (vcard != null) {
                mVcard = vcard;
                initViews();
            }

            mProgressLayout.showContent();

            // Last fallback builds an empty card from the connection's current user as a bare
            // address.
            if (mVcard == null) {
                try {
                    mVcard = new Vcard(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Marks the load finished so Back no longer tries to cancel it.
            mLoadVcardAsyncTask = null;
        }
    }

    /**
     * Bridges the bind in onCreate to initOnService; disconnection is not acted on.
     */
    private final class MyServiceConnection implements ServiceConnection {

        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every later remote call goes through this proxy, so initOnService must run after it
            // is set.
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Receives results from ModifyPasswordDialog, which is given this handler in onClick.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // sent by the password dialog when the user must log in again
                case ModifyPasswordDialog.MSG_PASSWORD_MODIFIED:
                    if (mBinded) {
                        unbindService(mServConn);
                        mBinded = false;
                    }
                    // RESULT_OK is set before finishing so the caller sees it, and MainActivity is
                    // opened with "fallback_to_login" set.
                    setResult(RESULT_OK);
                    Intent intent = new Intent(MyNameCardActivity.this, MainActivity.class);
                    intent.putExtra("fallback_to_login", true);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs once the service is connected: fetches the three manager proxies, sets the layout, then
     * starts the load that will call initViews. A RemoteException while fetching is only logged
     * and leaves the proxies null.
     */
    @Override
    protected void initOnService() {
        try {
            mXmppConnection = mCoreService.getXmppConnection();
            mContactManager = mCoreService.getContactManager();
            mVcardManager = mCoreService.getVcardManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The layout is set here rather than in onCreate, so nothing is shown until the service is
        // connected.
        setContentView(R.layout.activity_namecard);

        mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);

        // Each load runs on a newly created cached thread pool.
        mLoadVcardAsyncTask = new LoadVcardInfoAsyncTask(mCoreService);
        mLoadVcardAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                if (mIsAvartarModified) {
                }
                finish();
                break;

            case R.id.tab_more:
                SubMenuPopupWindow popWindow = new SubMenuPopupWindow(this);
                // The password item appears when the setting is missing or parses as true,
                // ignoring case; "TRUE" shows it, while "false" or "yes" hides it.
                String pwdModifyEnabled = SharePrefUtils.getGeneralConfig(this, "client.modify.pwd.enabled");
                if (TextUtils.isEmpty(pwdModifyEnabled) || Boolean.valueOf(pwdModifyEnabled)) {
                    popWindow.addSubMenuItem(null, getResources().getString(R.string.modifying_pwd_title), new SubMenuPopupWindow.SubMenuClickListener() {
                        @Override
                        public void onClick() {
                            MobclickAgent.onEvent(MyNameCardActivity.this, "modify_password");
                            ModifyPasswordDialog modifyPasswordDialog = ModifyPasswordDialog.create(false,
                                    getResources().getColor(R.color.colorAccent));
                            modifyPasswordDialog.setCoreService(mCoreService);
                            modifyPasswordDialog.setHandler(mHandler);
                            modifyPasswordDialog.show(getSupportFragmentManager(), "ModifyPasswordDialog");
                        }
                    });
                }
                // The x offset is screen width minus popup width, so the popup's right edge lines
                // up with the screen's right edge when the header starts at the left; a 1080-pixel
                // screen and a 400-pixel popup give 680.
                int xoffInPixels = popWindow.getWidth();
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                popWindow.showAsDropDown(mHeadView, metric.widthPixels - xoffInPixels, 0);
                break;
            case R.id.avatarView:
                showAvatarMenu();
                // showAvatarMenu only builds the sheet, so it is shown here.
                mAvatarMenuDialog.show();
                break;
            case R.id.namecard_bottom_message:
                // Opens a chat with this card's jid and nickname, then closes the card.
                Utils.startChat(this, ChatActivity.class, mJID, mVcard.getNickName(), 1);
                finish();
                break;
            case R.id.namecard_bottom_edit:
                Intent intent = new Intent(this, EditMyProfileActivity.class);
                // Started for a result so a successful edit triggers the reload in
                // onActivityResult.
                startActivityForResult(intent, NAMECARD_EDITPROFILE);
                break;
            default:
                break;
        }
    }

}
