/*
 * Application entry point that prepares process-wide state before any activity runs. It migrates
 * or creates the app's root directory and reads the default inner and outer server addresses from
 * resources. It also sets up crash reporting, loads the native and SQLCipher libraries, configures
 * file logging and schedules a one-off upload of earlier crash reports. The static fields act as
 * shared settings that other classes read and write; for example, the notification receiver sets
 * mStartFromNotification. onCreate keeps its steps in a fixed order because later steps log
 * through JeLog or depend on libraries loaded earlier.
 */
package com.renlelia.qixin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.FileLogUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.SmackConfiguration;

public class JeApplication extends MultiDexApplication {
    private static final String TAG="JeApplication";

    public static final int MIN_MEMORY = 64;

    public static boolean SEARCH_LIMIT = true; // 搜索结果是否有数量限制

    public static int SEARCH_RESULT_LIMIT_COUNT = 30;
    public static int HISTORY_MSG_LIMIT_COUNT=20;
    public static int SEARCH_INTERVAL_TIME = 100;
    public static int mNeed2Activity;
    /**
     * Memory class in megabytes, filled from ActivityManager.getMemoryClass in onCreate; it stays
     * 0 until then.
     */
    public static int memClass;
    /**
     * Set to true by the notification receiver whenever it launches an activity, unless the stored
     * start mode equals 12.
     */
    public static boolean mStartFromNotification = false;

    public static boolean isNeed2UpdateDatabase=false; // 是否需要强制升级数据库
    /**
     * Both addresses stay empty until onCreate copies the in_ip_addr and out_ip_addr string
     * resources into them.
     */
    public static String DEFAULT_IN_IP ="";
    public static String DEFAULT_OUT_IP ="";

    public static String mClientKey = "";
    public static String mIdentify = "";

    /**
     * Resolved once when the class is initialised, so every reader of this field shares the same
     * ServerAddr instance.
     */
    public static ServerAddr mServerAddr = ServerAddr.getInstance();

    /**
     * Created in onCreate and used for a single delayed task.
     */
    public Timer logReportTimer;

    public static final boolean UMENG = true;


    /********** sip service begin *************/
    // 是否使用 sipphone 在3G/4G下
    public static final boolean USE_SIPPHONE_IN_3G_4G = true;
    public static final boolean IS_REGISTER_SIP = true;
    public static final String EMPTY_IP = "0.0.0.0";
    public int signalStrength = -100;
    /********** sip service end **************/

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any other application code loads classes from
        // them.
        MultiDex.install(this);
    }

    /**
     * Suppresses the API-level lint check because getLargeMemoryClass is only reached behind the
     * Honeycomb guard below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        File gzbFile = new File(PathUtils.GZB_ROOT_PATH);
        File workbalFile = new File(PathUtils.WORKBAL_ROOT_PATH);
        File qixinFile = new File(PathUtils.QIXIN_ROOT_PATH);

        // 升级时需要进行目录重命名操作
        if (qixinFile.exists()) {
            Log.d(TAG, "qixinDir exists");
            FileManageUtil.renameFile(qixinFile.getPath(), gzbFile.getPath());
        } else if (workbalFile.exists()) {
            Log.d(TAG, "workbalDir exists");
            FileManageUtil.renameFile(workbalFile.getPath(), gzbFile.getPath());
        } else if (!gzbFile.exists()) {
            Log.d(TAG, "gzbDir mkdirs");
            gzbFile.mkdirs();
        }

        // 默认的内网和外网地址
        DEFAULT_IN_IP = getResources().getString(R.string.in_ip_addr);
        DEFAULT_OUT_IP = getResources().getString(R.string.out_ip_addr);

        // Bugly: 自定义渠道需在初始化之前设置
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        boolean release = getResources().getBoolean(R.bool.release);
        String channel = release ? "release" : "debug";
        strategy.setAppChannel(channel);// 设置渠道

        // Crash reports are tagged with a user id of the form username_innerIp, built from the
        // saved preferences.
        String userId = SharePrefUtils.getUsername(getApplicationContext()) + "_"
                + SharePrefUtils.getEimInIp(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",false,strategy);
        CrashReport.setUserId(userId);

        final ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalNormal);
        // Both native libraries load before the first JeLog call below. SQLCipher's libraries load
        // before any encrypted database can be opened.
        System.loadLibrary("jelog");
        System.loadLibrary("ntxsip");

        // 加载 SQLCipher 数据库库
        SQLiteDatabase.loadLibs(this);

        JeLog.JNI_SdcardPath(PathUtils.GZB_ROOT_PATH); // 设置日志目录

        JeLog.setLogLevel(JeLog.LEVEL_VERBOSE);  // 设置日志级别

        FileLogUtils.detectExpiredFile(); // 清理已超期文件

        JeLog.i(TAG, "************************ onCreate Application begin ***********************");
        // The crash handler is initialised after logging is configured, and the timer task below
        // captures this same instance.
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // 延迟1分钟后上传之前的日志报告
        logReportTimer = new Timer();
        // The task runs once on the Timer's own background thread, 60 * 1000 = 60000 ms after
        // onCreate, so uploading old reports does not block startup.
        logReportTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                crashHandler.sendPreviousReportsToServer();
            }
        }, 60 * 1000); // delay

        JeLog.d(TAG, "default in ip " + DEFAULT_IN_IP + " out ip " + DEFAULT_OUT_IP);
        JeLog.d(TAG, "getAppVersionName(): " + VersionUtils.getAppVersionName(this));
        JeLog.d(TAG, "getAppVersionCode(): " + VersionUtils.getAppVersionCode(this));
        JeLog.d(TAG, "getSipPhoneSupportNetwork: " + ConnectivityUtil.getSipPhoneSupportNetwork(this));
        JeLog.d(TAG, "getNetworkType: " + ConnectivityUtil.getNetworkType(this));
        JeApplication.memClass = activityManager.getMemoryClass();
        JeLog.d(TAG, "getMemoryClass(): " + JeApplication.memClass);
        JeLog.d(TAG, "getSDKVersion(): " + AndroidVersion.getSdkVersion() + " "
                + Build.VERSION.SDK_INT);
        // getLargeMemoryClass exists only on API 11 and above, hence this guard.
        if (AndroidVersion.isHoneycombOrHigher()) {
            JeLog.d(TAG, "getLargeMemoryClass(): " + activityManager.getLargeMemoryClass());
        }
        JeLog.d(TAG, "Build.BRAND: " + Build.BRAND);
        JeLog.d(TAG, "Build.DEVICE: " + Build.DEVICE);
        JeLog.d(TAG, "BuildConfig applicationId: "
                + BuildConfig.APPLICATION_ID);
        // the app PIN lock, as settings left it
        SettingActivity.startAppsPasswordLockService(this);
        JeLog.i(TAG, "************************ onCreate Application end ***********************");
    }

    /**
     * Always returns false.
     */
    public boolean isSmackDebug() {
        return false;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Asks for every running service (Integer.MAX_VALUE lifts the result cap) and returns true at
     * the first one whose class name equals the CoreService name. If none matches, it logs and
     * returns false.
     */
    public static boolean isCoreServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.renlelia.qixin.CoreService".equals(service.service.getClassName())) {
                return true;
            }
        }
        JeLog.d(TAG, "CoreService is NOT running");
        return false;
    }

}
