package com.renlelia.qixin.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.DiagnosticsActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.cryptoguard.AppsPasswordLockActivity;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Settings and diagnostics, used as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** Logged in, the settings screen as the drawer opens it. */
    private SettingActivity settings() throws Exception {
        Ui.login(mHost, "zhangsan", "Zhang2024a");
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static boolean dialogShows(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void checksForAnUpdate() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.chetout_version_setting).performClick();
        Ui.until("no newer version", 10, () -> dialogShows("已是最新版本"));

        mHost.server.data().getJSONObject("installation").put("version", "9.9.9");
        settings.findViewById(R.id.chetout_version_setting).performClick();
        Ui.until("newer version offered", 10, () -> dialogShows("9.9.9"));
        assertEquals("最新版本：9.9.9", ((TextView) settings.findViewById(R.id.new_version)).getText().toString());
    }

    @Test
    public void switchesAreSavedForTheCodeThatUsesThem() throws Exception {
        SettingActivity settings = settings();
        boolean[] before = {PrefUtils.getRing(settings), PrefUtils.getViberate(settings),
                PrefUtils.getShowMsgContent(settings), PrefUtils.getSoftphoneKeyboardSound(settings)};
        for (int id : new int[] {R.id.voice_switch_btn, R.id.vibrator_switch_btn, R.id.notify_show_msg_switch_btn,
                R.id.keyboard_sound_switch_btn}) {
            settings.findViewById(id).performClick();
        }
        boolean[] after = {PrefUtils.getRing(settings), PrefUtils.getViberate(settings),
                PrefUtils.getShowMsgContent(settings), PrefUtils.getSoftphoneKeyboardSound(settings)};
        for (int i = 0; i < before.length; i++) {
            assertEquals(!before[i], after[i]);
        }
        assertEquals(after[3], PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(settings));
    }

    @Test
    public void cacheSizeIsShownAndCleaned() throws Exception {
        String[] dirs = {PathUtils.IMAGE_RECV_PATH, PathUtils.FILE_RECV_PATH, PathUtils.AVATAR_DIR};
        for (String dir : dirs) {
            File folder = new File(dir);
            folder.mkdirs();
            for (File old : folder.listFiles()) {
                old.delete();
            }
            FileOutputStream out = new FileOutputStream(new File(folder, "a.bin"));
            out.write(new byte[1024]);
            out.close();
        }
        SettingActivity settings = settings();
        TextView size = (TextView) settings.findViewById(R.id.cache_size);
        Ui.until("cache size", 10, () -> "3K".equals(size.getText().toString()));

        settings.findViewById(R.id.clean_cache_setting).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Ui.until("cleaned", 10, () -> "缓存已清除".equals(Ui.toast()));
        for (String dir : dirs) {
            assertArrayEquals(new String[0], new File(dir).list());
        }
    }

    @Test
    public void diagnosticsTestReachUploadAndClean() throws Exception {
        Ui.login(mHost, "zhangsan", "Zhang2024a");
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView output = (TextView) diagnostics.findViewById(R.id.commandText);
        Ui.until("stand-in reached", 30, () -> output.getText().toString()
                .contains("EIM outIp connect:127.0.0.1  Success"));

        diagnostics.findViewById(R.id.upload_logs).performClick();
        Ui.until("logs uploaded", 20, () -> "上传成功".equals(Ui.toast()));
        byte[] logs = mHost.server.files.get("upload/log");
        assertEquals(0x1f, logs[0]);
        assertEquals((byte) 0x8b, logs[1]);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the device's SD card
        diagnostics.findViewById(R.id.upload_databases).performClick();
        Ui.until("database uploaded", 20, () -> mHost.server.files.get("upload/log") != logs && "上传成功".equals(Ui.toast()));
        assertEquals("SQLite format 3", new String(mHost.server.files.get("upload/log"), 0, 15, "UTF-8"));

        diagnostics.findViewById(R.id.clean_logs).performClick();
        assertEquals("日志已清除", Ui.toast());
        assertArrayEquals(new String[0], new File(PathUtils.LOG_DIR).list());

        SharePrefUtils.saveSrvToPreference(mHost.app, "", "127.0.0.1", 1);
        DiagnosticsActivity closed = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView closedOutput = (TextView) closed.findViewById(R.id.commandText);
        Ui.until("closed port fails", 30, () -> closedOutput.getText().toString().contains("EIM outIp fail"));
    }

    @Test
    public void pinLockIsSwitchedOnAndOff() throws Exception {
        SettingActivity settings = settings();
        // the row is hidden in this build (woqi); its switch still takes the tap
        settings.findViewById(R.id.apps_password_switch_btn).performClick();
        Intent enable = Ui.started();
        assertEquals(AppsPasswordLockActivity.class.getName(), enable.getComponent().getClassName());
        assertEquals(0, enable.getIntExtra("type", -1));
        shadowOf(settings).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(PrefUtils.getAppsPasswordLockEnabled(settings));
        assertTrue(LockManager.getInstance().getAppLock().isEnabled());
        assertEquals("应用密码设置成功", Ui.toast());

        settings.findViewById(R.id.apps_password_switch_btn).performClick();
        Intent disable = Ui.started();
        assertEquals(1, disable.getIntExtra("type", -1));
        shadowOf(settings).receiveResult(disable, Activity.RESULT_OK, null);
        assertFalse(PrefUtils.getAppsPasswordLockEnabled(settings));
        assertFalse(LockManager.getInstance().getAppLock().isEnabled());
    }

    /** The bottom sheet of the exit button: row 0 exit, row 2 log out; the main screen then does it. */
    private ActivityController<MainActivity> exitSheet(int row) throws Exception {
        ActivityController<MainActivity> main = Ui.main(mHost, "zhangsan", "Zhang2024a");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_exit).performClick();
        Ui.tapSheetRow(row);
        assertTrue(settings.isFinishing());
        Intent toMain = Ui.started();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        main.newIntent(toMain);
        return main;
    }

    @Test
    public void logsOut() throws Exception {
        ActivityController<MainActivity> main = exitSheet(2);
        Ui.backToLogin();
        assertTrue(main.get().isFinishing());
        assertEquals("", SharePrefUtils.getPassword(mHost.app));
        assertTrue(SharePrefUtils.getLogoutFlag(mHost.app));
    }

    @Test
    public void exits() throws Exception {
        ActivityController<MainActivity> main = exitSheet(0);
        assertTrue(main.get().isFinishing());
        assertEquals(Intent.CATEGORY_HOME, Ui.started().getCategories().iterator().next());
        assertNotNull(shadowOf(mHost.app).getNextStoppedService());
    }
}
