/*
 * Hosts a JeWebView page and answers the page's bridge requests. onHandleMessage receives a
 * function name and its string parameters, then launches a dialer, picker, camera, date dialog or
 * location lookup. Results come back later through the CallBackFunction that was saved for that
 * request. Views and the action bar are built only once the core service connects, because
 * initViews and initActionBar run from onServiceConnected, not onCreate. onActivityResult routes
 * each returning activity by request code to the pending contact, bridge-file or WebView-upload
 * callback; each kind has one shared field, so a newer request replaces an older one.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.orangegangsters.lollipin.lib.PinActivity;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JeWebView;
import com.renlelia.qixin.browser.JeWebViewController;
import com.renlelia.qixin.fastjson.JSONWebUser;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.dialog.DateTimePickerDialog;
import com.renlelia.qixin.ui.dialog.PhotoMenuPopupWindow;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.ShareMsgUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class WebViewActivity extends JeActivity implements JeWebViewController, PhotoMenuPopupWindow.PhotoMenuClickListener {

    /**
     * Shared by bridge file requests (album, camera, video) and the WebView's own file chooser.
     * onActivityResult tells them apart by whether mFileCallBackFunction is set.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int IMAGECHOOSER_RESULTCODE = 2;
    /**
     * Explicit component intent for the core service, filled in by the static block below, so
     * bindService targets that one service.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    /**
     * Request codes for contact picks started by the page; 1000 and 1001 stay clear of the chooser
     * codes 1 and 2.
     */
    public static final int PICK_FORM_WEB_SINGLE = 1000;
    public static final int PICK_FORM_WEB_MUTIL = 1001;
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }
    public static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Pending upload callback from openFileChooser, used before Lollipop. It takes a single Uri
     * and is nulled once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending upload callback from showFileChooser, used on Lollipop and later. It takes an array
     * and is nulled once answered.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    private ProgressBar mProgressBar;
    private JeWebView mWebView;
    private String mUrl;
    private TextView mHeadTitleText;
    private ImageView mShareLayout;
    private View mHeadView;
    private PhotoMenuPopupWindow menuWindow;
    /**
     * Output file of the last camera or video intent, used as the result when the returning intent
     * carries no data. It is reset to null before each new request.
     */
    private Uri mPhotoUri = null;
    /**
     * From the "action" extra, default 1. The back key walks web history only when it is 1, and
     * the value is also handed to the web view.
     */
    private int mAction;
    private boolean mIsShare = true;
    private String mTitle;

    /**
     * Null until onServiceConnected runs; the openContact and openContactItem handlers dereference
     * it.
     */
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private CallBackFunction mContactCallBackFunction;
    private CallBackFunction mLocationCallBackFunction;
    private CallBackFunction mFileCallBackFunction;
    /**
     * Holds bindService's return value so onDestroy unbinds only after a bind that succeeded.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mUrl = getIntent().getStringExtra("url");
        mAction = getIntent().getIntExtra("action", 1);
        mIsShare = getIntent().getBooleanExtra("with_share",true);
        Log.d(TAG, "onCreate() called with: " + mUrl);
        // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility. The
        // page itself loads only when onServiceConnected fires, not here.
        mBinded = bindService(CORE_SERVICE_INTENT, this.mServiceConnection,
                Context.BIND_ADJUST_WITH_ACTIVITY);

    }

    @Override
    protected void initViews() {
        mWebView = (JeWebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        mWebView.setJeWebViewController(this);
        // The URL is loaded even when empty; the check below then swaps the web view for the
        // show_text placeholder.
        mWebView.loadUrl(mUrl);
        mWebView.setAction(mAction);
        if(TextUtils.isEmpty(mUrl)){
            findViewById(R.id.show_text).setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With mAction 1 and history present, back navigates inside the page and the event is
        // consumed. In every other case default handling runs, which normally closes the activity.
        if ((mWebView != null) && (keyCode == KeyEvent.KEYCODE_BACK) && mAction == 1) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called with: " + "");
        if(mWebView != null){
            mWebView.destroy();
        }
        if (mBinded) {
            unbindService(this.mServiceConnection);
            mBinded = false;
        }
        if(mLocationClient != null){
            mLocationClient.stop();
        }
    }

    @Override
    protected void initActionBar() {
        // mHeadView is kept because setBarColor later casts its parent to Toolbar, so this view
        // must end up hosted in a Toolbar.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText("");
        mShareLayout = (ImageView) mHeadView.findViewById(R.id.tab_right_btn);
        mShareLayout.setImageResource(R.drawable.tlb_more_n);
        ImageView mBackLayout = (ImageView) mHeadView.findViewById(R.id.tab_back);
        mBackLayout.setImageResource(R.drawable.icon_close);

        mShareLayout.setVisibility(mIsShare ? View.VISIBLE : View.INVISIBLE);
        //可以设置参数，传入自定义标题
        mTitle = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(mTitle)){
            mHeadTitleText.setText(mTitle);
            mWebView.setCustomTitleFlag(true);
        }else{
            mWebView.setCustomTitleFlag(false);
        }

        mHeadView.findViewById(R.id.tab_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The close icon finishes the activity outright, skipping any web history.
                        finish();
                    }
                });

        mShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The popup is rebuilt on each tap. itemsOnClick dismisses it, and this activity,
                // as PhotoMenuClickListener, handles share, copy and open; the save entry is
                // hidden.
                menuWindow = new PhotoMenuPopupWindow(WebViewActivity.this, itemsOnClick);
                //隐藏保存
                menuWindow.mPhotoSave.setVisibility(View.GONE);
                menuWindow.mCopyLink.setVisibility(View.VISIBLE);
                menuWindow.mOpenInBorswer.setVisibility(View.VISIBLE);
                menuWindow.setPhotoMenuClickListener(WebViewActivity.this);
                // Aligns the popup's right edge with the header's. For example, a 400 px popup and
                // a 1080 px header give offx = -680, so the popup is shifted 680 px right.
                int offx = menuWindow.getWidth() - mHeadView.getWidth();
                menuWindow.showAsDropDown(mHeadView, -offx, 0);
            }
        });
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(mHeadView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择多个联系人
        if(requestCode == PICK_FORM_WEB_MUTIL && data != null){
            List<Vcard> pickedList = data.getParcelableArrayListExtra("contacts");
            JSONArray jsonVcardArray = new JSONArray();
            for(Vcard vcard: pickedList){
                JSONObject jsonVcard = new JSONObject(true);
                jsonVcard.put("id", StringUtils.parseName(vcard.getJid()));
                jsonVcard.put("name", vcard.getNickName());
                jsonVcard.put("avatar", vcard.getAvatarUrl());
                jsonVcardArray.add(jsonVcard);
            }
            String data2 = jsonVcardArray.toString();
            mContactCallBackFunction.onCallBack(data2);
            return;
        }
        //选一个联系人返回
        if(requestCode == PICK_FORM_WEB_SINGLE && data != null){
            Vcard vcard = data.getParcelableExtra("contact");
            JSONArray jsonVcardArray = new JSONArray();
            JSONObject jsonVcard = new JSONObject(true);
            jsonVcard.put("id", StringUtils.parseName(vcard.getJid()));
            jsonVcard.put("name", vcard.getNickName());
            jsonVcard.put("avatar", vcard.getAvatarUrl());
            jsonVcardArray.add(jsonVcard);
            String data2 = jsonVcardArray.toString();
            mContactCallBackFunction.onCallBack(data2);
            return;
        }


        //选多个图片返回
        if(requestCode == IMAGECHOOSER_RESULTCODE){
            data.getStringArrayListExtra("select_result");
            return;
        }

        //页面调用相册、相机或录像，回传所选文件
        if (requestCode == FILECHOOSER_RESULTCODE && mFileCallBackFunction != null) {
            Uri picked = null;
            if (resultCode != Activity.RESULT_CANCELED) {
                picked = (data != null && data.getData() != null) ? data.getData() : mPhotoUri;
            }
            mFileCallBackFunction.onCallBack(picked == null ? "" : picked.toString());
            mFileCallBackFunction = null;
            return;
        }

        // WebView file-input path. Lollipop and later answer the array callback; older versions
        // answer the single-Uri callback.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if(AndroidVersion.isLollipopOrHigher()){
                if (null == mUploadMessages) return;
                // On cancel the callback is answered with null rather than left pending, so the
                // page learns the pick ended.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mUploadMessages.onReceiveValue(null);
                    mUploadMessages = null;
                } else {
                    Uri[] results = null;
                    try {
                        // The returned data string wins. The camera output is the fallback, and
                        // results stays null when neither exists.
                        if (data != null && data.getDataString() != null) {
                            results = new Uri[]{Uri.parse(data.getDataString())};
                        } else if (mPhotoUri != null) {
                            // retrieve from the private variable if the intent is null
                            results = new Uri[]{mPhotoUri};
                        }
                    } catch (Exception e) {

                    }
                    mUploadMessages.onReceiveValue(results);
                    mUploadMessages = null;
                }
            }else{
                if (null == mUploadMessage) return;
                if (resultCode == Activity.RESULT_CANCELED) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }else{
                    Uri result = null;
                    if (data == null)
                        result = null;
                    else
                        result = data.getData();
                    if (result != null)
                    {
                        //相册选取
                        String filepath = BitmapUtil.getRealPath(this, data.getData());
                        Log.d(TAG, "intent.getData() " +  data.getData());
                        Log.d(TAG, "intent filepath " + filepath);
                        mUploadMessage.onReceiveValue(Uri.fromFile(new File(filepath)));
                    }
                    else if (mPhotoUri != null) {
                        //拍照返回
                        mUploadMessage.onReceiveValue(mPhotoUri);
                    }
                    // Nulled on every non-cancel path, even when neither branch above delivered a
                    // value.
                    mUploadMessage = null;
                }
            }
        }
    }

    @Override
    public void updateTitle(String title) {
        mHeadTitleText.setText(title);
    }

    @Override
    public void updateProgress(int progress) {
        // Hides the bar unless progress is below 100. For example, 45 shows the bar at 45, and 100
        // hides it.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility((progress == 100) ? View.GONE :View.VISIBLE);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // selectFile clears mPhotoUri and then builds the chooser, whose openCamera call sets
        // mPhotoUri again to the new output file.
        mUploadMessage = uploadMsg;
        selectFile();
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mUploadMessages = filePathCallback;
        selectFile();
    }

    @Override
    public void onCreateView(WebView view, Message resultMsg) {

    }

    @Override
    public void onHandleMessage(Map<String, String> data, String functionName, CallBackFunction callBackFunction) {
        // Parameters come as a string map from the page, and a key the page omits reads as null.
        // "mainbar" and any unknown name return without doing anything.
        switch (functionName) {
            case "makeCallToNumber": {
                Intent intent = new Intent();
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                intent.setAction("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + data.get("callNumber")));
                startActivity(intent);
                break;
            }
            case "sendSmsToNumber": {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + data.get("callNumber")));
                intent.putExtra("sms_body", data.get("body"));
                startActivity(intent);
                break;
            }
            case "openUrl":{
                // Opens the link in a fresh instance of this activity stacked on top of the
                // current one.
                Intent intent = new Intent(WebViewActivity.this,WebViewActivity.class);
                intent.putExtra("url", data.get("url"));
                intent.putExtra("showTitle","yes");
                startActivity(intent);
                break;
            }
            case "openMail": {
                // Without a mail app, startActivity throws ActivityNotFoundException, which is
                // caught and shown as a toast.
                try {
                    Intent data2=new Intent(Intent.ACTION_SENDTO);
                    data2.setData(Uri.parse("mailto:"+data.get("email")));
                    startActivity(data2);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.cannot_sendmail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "openAlbum": {
                // mPhotoUri is cleared so a stale camera file is never returned. The album intent
                // leaves it null, so a pick with no data yields "".
                mFileCallBackFunction = callBackFunction;
                mPhotoUri = null;
                startActivityForResult(openImagePick(), FILECHOOSER_RESULTCODE);
                break;
            }
            case "openCamera": {
                mFileCallBackFunction = callBackFunction;
                // openCamera sets mPhotoUri to the new output file while building the intent,
                // after the reset above.
                mPhotoUri = null;
                startActivityForResult(openCamera(), FILECHOOSER_RESULTCODE);
                break;
            }
            case "openVideo": {
                mFileCallBackFunction = callBackFunction;
                mPhotoUri = null;
                startActivityForResult(openVideo(), FILECHOOSER_RESULTCODE);
                break;
            }
            case "openDate": {
                DateTimePickerDialog dateTimePickerDialog;
                String format = data.get("format");
                String dateType = data.get("type");
                String defaultDate = data.get("default");
                Log.d(TAG, "format " + format + " dateType " + dateType + " defaultDate " + defaultDate);
                //根据类型选择对话框模式
                if ("time".equals(dateType)) {
                    dateTimePickerDialog = new DateTimePickerDialog(this, 1, format, defaultDate);
                } else if ("date".equals(dateType)) {
                    dateTimePickerDialog = new DateTimePickerDialog(this, 2, format, defaultDate);
                } else {
                    dateTimePickerDialog = new DateTimePickerDialog(this, 4, format, defaultDate);
                }
                dateTimePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Cancel does nothing, so the page's callback is never called when the user backs
                // out.
                dateTimePickerDialog.setBackButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                dateTimePickerDialog.setConfirmButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked value is read from DateTimePickerDialog statically. This
                        // local shadows the method's data parameter.
                        String data = DateTimePickerDialog.getPickDate();
                        Log.d(TAG, "open date " + data);
                        callBackFunction.onCallBack(data);
                    }
                });
                dateTimePickerDialog.show();
                break;
            }
            case "openContact": {
                // "single" opens ForwardMemberActivity directly. Any other type first preloads the
                // shared pick list with the page's users, then opens PickMemberActivity; both
                // return through onActivityResult.
                mContactCallBackFunction = callBackFunction;
                String userString = data.get("user");
                String type = data.get("type");
                String tenementId = data.get("tenementId");
                String limit = data.get("limit");
                Log.d(TAG,"type "+type+" tenementId "+tenementId+" limit "+limit);
                try {
                    if(type != null && type.equals("single")){
                        Intent intent = new Intent(this, ForwardMemberActivity.class);
                        intent.putExtra("forward_from",2);
                        intent.putExtra("pick_tenement_id", tenementId);
                        intent.putExtra("limit",limit);
                        startActivityForResult(intent, PICK_FORM_WEB_SINGLE);
                        return;
                    }
                    // The shared pick list is cleared first so earlier selections don't carry into
                    // this pick. Each user id plus "@" plus the service name forms a JID, for
                    // example "42" and "host" give "42@host".
                    mCoreService.getContactManager().getPickList().clearPickList();
                    List<JSONWebUser> userList = JSON.parseObject(userString, new TypeReference<ArrayList<JSONWebUser>>() {
                    });

                    for (JSONWebUser user : userList) {
                        mCoreService.getContactManager().getPickList().addPickedContact(new PickContact(user.getId() + "@" + mCoreService.getXmppConnection().getServiceName(), false));
                    }
                    Intent intent = new Intent(this, PickMemberActivity.class);
                    intent.putExtra("pick_member_type", 305);
                    intent.putExtra("pick_tenement_id", tenementId);
                    intent.putExtra("limit",limit);
                    startActivityForResult(intent, PICK_FORM_WEB_MUTIL);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "openContactItem": {
                // The id becomes a JID and is compared with the signed-in user's bare JID to
                // choose between the own card and another user's card. If the service-name lookup
                // throws, jid stays "" and the comparison still runs.
                if (!TextUtils.isEmpty(data.get("id"))) {
                    JeLog.d(TAG, "openContactItem called");
                    String jid = "";
                    try {
                        jid = data.get("id") + "@" + mCoreService.getXmppConnection().getServiceName();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (jid.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
                            Utils.startVcard(WebViewActivity.this, MyNameCardActivity.class, jid);
                        } else {
                            Utils.startVcard(WebViewActivity.this, OfficeVcardActivity.class, jid);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "showBar": {
                // Boolean.valueOf(String) is true only for "true" in any case. A missing or other
                // flag hides the bar.
                Boolean isShow = Boolean.valueOf(data.get("flag"));
                if(isShow){
                    getSupportActionBar().show();
                    setStatusBarColor(Color.parseColor("#FFA00000"));
                }else{
                    getSupportActionBar().hide();
                    setStatusBarColor(Color.parseColor("#000000"));
                }

                break;
            }
            case "setWebTitle":{
                mHeadTitleText.setText(data.get("title"));
                break;
            }
            case "setBarColor": {
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for other strings.
                Toolbar view = (Toolbar)mHeadView.getParent();
                view.setBackgroundColor(Color.parseColor(data.get("color")));
                setStatusBarColor(Color.parseColor("#000000"));
                break;
            }
            case "getLocation": {
                Log.d(TAG, "getLocation called");
                // Any earlier client is torn down first so only one listener reports. initLocation
                // must follow the new client's creation because it configures mLocationClient.
                mLocationCallBackFunction = callBackFunction;
                if (mLocationClient != null) {
                    mLocationClient.unRegisterLocationListener(mMyLocationListener);
                    mLocationClient.stop();
                }
                mLocationClient = new LocationClient(getApplicationContext());
                mMyLocationListener = new MyLocationListener();
                mLocationClient.registerLocationListener(mMyLocationListener);
                initLocation();
                mLocationClient.start();
                break;
            }
            case "setGps":{
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Opens the location settings page only when the GPS provider is off; nothing is
                // reported back to the page.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.d(TAG, "locationManager ===");
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); //打开系统设置中位置信息页
                    startActivity(intent);
                }
                break;
            }
            case "exitWebApp":
                finish();
                break;
            case "mainbar":
            default:
                return;
        }
    }

    /**
     * Public and reassigned for each getLocation request; the listener nulls the client after its
     * first result.
     */
    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    //设置坐标类型
    public static String GCJ02 = "gcjo2";
    public static String BD09LL = "bd09ll";
    public static String BD09 = "bd09";

    /**
     * Interval passed to setScanSpan. The listener stops the client after one result, so repeated
     * scans seldom matter.
     */
    private int span=100000;
    private boolean isNeedAddress = true;
    private String tempcoor = BD09LL;
    private LocationClientOption.LocationMode tempMode=LocationClientOption.LocationMode.Hight_Accuracy;

    /**
     * 配置定位SDK参数
     */
    private void initLocation(){
        // Reads the mode, coordinate type, interval and address flag from the fields above;
        // mLocationClient must already exist.
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(tempMode);//设置定位模式
        option.setCoorType(tempcoor);//设置返回的定位结果坐标系

        option.setScanSpan(span);//设置发起定位请求的间隔
        option.setIsNeedAddress(isNeedAddress);//设置是否需要地址信息
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(true);//设置gps有效时是否输出GPS结果
        option.setIgnoreKillProcess(true);//设置stop的时候是否不杀死定位进程
        option.setEnableSimulateGps(false);//设置是否允许GPS仿真结果
        option.setIsNeedLocationDescribe(true);//是否需要位置描述信息
        option.setIsNeedLocationPoiList(true);//是否需要周边POI信息

        mLocationClient.setLocOption(option);
    }

    /**
     * Sends one location to the page's pending callback and then stops the client, making each
     * getLocation a one-shot request.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            String addr = "";
            String longitude = String.valueOf(location.getLongitude());
            String latitude = String.valueOf(location.getLatitude());

            // Only GPS and network fixes fill the address. Offline and error types are only logged
            // and keep addr "", yet their coordinates are still sent.
            if (location.getLocType() == BDLocation.TypeGpsLocation){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeGpsLocation");
                addr = location.getAddrStr();//地址信息
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeNetWorkLocation");
                addr = location.getAddrStr();//地址信息
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeOffLineLocation");
            } else if (location.getLocType() == BDLocation.TypeServerError){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeServerError");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeNetWorkException");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException){
                Log.d(TAG, "location.getLocType() == BDLocation.TypeCriteriaException");
            }

            // Result is a one-element array of string fields in insertion order, shaped like
            // [{"longitude":"…","latitude":"…","address":"…"}].
            JSONArray jsonLocationArray = new JSONArray();
            JSONObject jsonLocation = new JSONObject(true);
            jsonLocation.put("longitude", longitude);
            jsonLocation.put("latitude", latitude);
            jsonLocation.put("address", addr);
            jsonLocationArray.add(jsonLocation);
            Log.d(TAG, "getLongitude "  + location.getLongitude() + " getLatitude " + location.getLatitude()
                + " address " + addr + " LocType " + location.getLocType());
            Log.d(TAG, "JSONObject "  + jsonLocationArray.toString());
            String data =  jsonLocationArray.toString();
            mLocationCallBackFunction.onCallBack(data);
           if(mLocationClient != null){
               mLocationClient.unRegisterLocationListener(mMyLocationListener);
               mLocationClient.stop();
               mLocationClient = null;
           }
        }
    }

    @Override
    public boolean onHideCustomView() {
        return false;
    }

    @Override
    public void onSave() {

    }

    @Override
    public void onShare() {
        // Shares the page's current URL, not the URL the activity was started with.
        ShareMsgUtils.shareURL(this, mWebView.getUrl());
    }

    @Override
    public void onCopy() {
        try{
            // A NullPointerException from the clipboard lookup or copy is caught and only logged.
            ClipboardManager clipboard = (ClipboardManager)WebViewActivity.this.getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, mWebView.getUrl()));
            Toast.makeText(WebViewActivity.this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show();
        } catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen() {
        try{
            Intent intent = new Intent("android.intent.action.VIEW");
            // An empty URL becomes an empty Uri. When no app can view it, startActivity throws and
            // a toast explains.
            intent.setData(TextUtils.isEmpty(mWebView.getUrl()) ? Uri.parse("") : Uri.parse(mWebView.getUrl()));
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, this.getResources().getString(R.string.cannot_open), Toast.LENGTH_SHORT).show();
        }
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void selectFile() {
        mPhotoUri = null;
        startActivityForResult(createChooserIntent(), FILECHOOSER_RESULTCODE);
    }

    private Intent createChooserIntent() {
        // The main target accepts any openable file, with camera and gallery added as extra
        // choices. Building the camera intent here sets mPhotoUri whatever the user picks.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {openCamera(),openImagePick()});
        chooserIntent.putExtra(Intent.EXTRA_INTENT, openExplorer());
        return chooserIntent;
    }

    private Intent openImagePick(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    private Intent openExplorer(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    private Intent openCamera() {
        // The camera writes to this file, so the result intent may carry no data and mPhotoUri
        // serves as the fallback. The folder is created on first use.
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, PathUtils.PHOTO_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        File photo = new File(file, getPhotoFileName());
        Intent openCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mPhotoUri = Uri.fromFile(photo);
        openCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        return openCamera;
    }

    private Intent openVideo() {
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, PathUtils.PHOTO_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Reuses the photo naming scheme and swaps the extension, so PHOTO_<date>_<time>.jpg
        // becomes PHOTO_<date>_<time>.mp4.
        File video = new File(file, getPhotoFileName().replace(".jpg", ".mp4"));
        Intent openVideo = new Intent("android.media.action.VIDEO_CAPTURE");
        openVideo.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        openVideo.addCategory(Intent.CATEGORY_DEFAULT);
        mPhotoUri = Uri.fromFile(video);
        openVideo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
        return openVideo;
    }

    /**
     * 使用当前系统时间作为图片文件名
     *
     * @return String
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // 'PHOTO' is quoted as literal text, and Locale.US keeps the digits ASCII. Names have
        // one-second resolution.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes pause, resume and stop to PinActivity so the PIN lock can track when the app
        // leaves and returns to the foreground.
        notifyPauseLifeCycle(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyResumeLifeCycle(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        notifyStopLifeCycle(this);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent() called");
    }

    /**
     * Stores the service stub before initViews and initActionBar, so bridge handlers triggered by
     * the page find mCoreService set. On disconnect the field is left unchanged.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            // 需要获取BIndService的参数要在这之前
            initViews();
            initActionBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // ==========================we need add this for show lollipin code
    public void notifyResumeLifeCycle(Activity activity) {
        // The null guard keeps PinActivity from being notified with no activity.
        if (activity != null) {
            Log.i(TAG, "notifyResumeLifeCycle()");
            PinActivity.onNotifyResumeLifeCycle(activity);
        }
    }

    public void notifyPauseLifeCycle(Activity activity) {
        if (activity != null) {
            Log.i(TAG, "notifyPauseLifeCycle()");
            PinActivity.onNotifyPauseLifeCycle(activity);
        }
    }
    public void notifyStopLifeCycle(Activity activity) {
        if (activity != null) {
            Log.i(TAG, "notifyStopLifeCycle()");
            PinActivity.onNotifyStopLifeCycle(activity);
        }
    }
}
