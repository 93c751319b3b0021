/*
 * Drives the settings screen, diagnostics, the PIN lock and the exit sheet with Robolectric,
 * against a local server that CoreHost starts, logging in through Ui where a test needs a user.
 * Checks read back what the code under test leaves behind: preferences through PrefUtils and
 * SharePrefUtils, files in PathUtils folders, uploads recorded by the host's server, toasts,
 * dialogs and started intents. setUp starts a fresh host for each test and tearDown stops it; no
 * test shares state with another through fields.
 */
package com.renlelia.qixin.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.DiagnosticsActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Settings and diagnostics, used as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        // No login here: the tests that need a user call settings, Ui.login or Ui.main themselves.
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

    /**
     * True only while the latest dialog is still showing and its window holds the text, so an
     * earlier dismissed dialog never counts.
     */
    private static boolean dialogShows(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void checksForAnUpdate() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.chetout_version_setting).performClick();
        // The first check runs against the server's current installation version, which must not
        // be newer than the app's.
        Ui.until("no newer version", 10, () -> dialogShows("已是最新版本"));

        // Raising the server's version makes the same button offer an update, and the settings row
        // must show the new version too.
        mHost.server.data().getJSONObject("installation").put("version", "9.9.9");
        settings.findViewById(R.id.chetout_version_setting).performClick();
        Ui.until("newer version offered", 10, () -> dialogShows("9.9.9"));
        assertEquals("最新版本：9.9.9", ((TextView) settings.findViewById(R.id.new_version)).getText().toString());
    }

    @Test
    public void switchesAreSavedForTheCodeThatUsesThem() throws Exception {
        SettingActivity settings = settings();
        // Reads the four preferences before tapping, so the test holds whatever the defaults are:
        // each tap must flip exactly its own value.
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
        // The keyboard-sound check that also looks at system configuration must agree with the
        // saved switch.
        assertEquals(after[3], PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(settings));
    }

    @Test
    public void cacheSizeIsShownAndCleaned() throws Exception {
        String[] dirs = {PathUtils.IMAGE_RECV_PATH, PathUtils.FILE_RECV_PATH, PathUtils.AVATAR_DIR};
        for (String dir : dirs) {
            File folder = new File(dir);
            folder.mkdirs();
            // Empties each folder so it holds only the 1024-byte file written next; three folders
            // give 3 × 1024 = 3072 bytes.
            for (File old : folder.listFiles()) {
                old.delete();
            }
            FileOutputStream out = new FileOutputStream(new File(folder, "a.bin"));
            out.write(new byte[1024]);
            out.close();
        }
        SettingActivity settings = settings();
        TextView size = (TextView) settings.findViewById(R.id.cache_size);
        // 3072 bytes are shown rounded to kilobytes as 3K.
        Ui.until("cache size", 10, () -> "3K".equals(size.getText().toString()));

        settings.findViewById(R.id.clean_cache_setting).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Ui.until("cleaned", 10, () -> "缓存已清除".equals(Ui.toast()));
        for (String dir : dirs) {
            // Each folder must be left with no entries at all, not just without a.bin.
            assertArrayEquals(new String[0], new File(dir).list());
        }
    }

    @Test
    public void diagnosticsTestReachUploadAndClean() throws Exception {
        Ui.login(mHost, "zhangsan", "Zhang2024a");
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView output = (TextView) diagnostics.findViewById(R.id.commandText);
        // The diagnostics run starts by itself when the screen is created; 30 s covers its
        // connection check against 127.0.0.1.
        Ui.until("stand-in reached", 30, () -> output.getText().toString()
                .contains("EIM outIp connect:127.0.0.1  Success"));

        diagnostics.findViewById(R.id.upload_logs).performClick();
        Ui.until("logs uploaded", 20, () -> "上传成功".equals(Ui.toast()));
        byte[] logs = mHost.server.files.get("upload/log");
        // 0x1f and 0x8b are the gzip magic bytes, so the uploaded logs must be gzip-compressed.
        assertEquals(0x1f, logs[0]);
        assertEquals((byte) 0x8b, logs[1]);

        diagnostics.findViewById(R.id.upload_databases).performClick();
        // The database goes to the same upload path, so the wait needs a different array there as
        // well as the toast.
        Ui.until("database uploaded", 20, () -> mHost.server.files.get("upload/log") != logs && "上传成功".equals(Ui.toast()));
        // An SQLite database file starts with these 15 bytes of header text.
        assertEquals("SQLite format 3", new String(mHost.server.files.get("upload/log"), 0, 15, "UTF-8"));

        // Writes a marker line and confirms it reached the log folder, so the later assertFalse
        // proves removal rather than a line never written.
        JeLog.i("SettingsScreensTest", "before clean");
        assertTrue(logged("before clean"));
        diagnostics.findViewById(R.id.clean_logs).performClick();
        // Checked right after the click, so cleaning has finished by the time performClick
        // returns.
        assertEquals("日志已清除", Ui.toast());
        // the app goes on logging, so a new log.txt may start; what was logged before is gone
        assertFalse(logged("before clean"));

        // Points the saved server at port 1, where nothing listens, so a new diagnostics run must
        // report a failed connection.
        SharePrefUtils.saveSrvToPreference(mHost.app, "", "127.0.0.1", 1);
        DiagnosticsActivity closed = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView closedOutput = (TextView) closed.findViewById(R.id.commandText);
        Ui.until("closed port fails", 30, () -> closedOutput.getText().toString().contains("EIM outIp fail"));
    }

    /** Whether a file in the log folder holds the text. */
    private static boolean logged(String text) throws Exception {
        for (File log : new File(PathUtils.LOG_DIR).listFiles()) {
            if (new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Types the PINs on the PIN screen's keys. */
    private static AppsPasswordLockActivity type(AppsPasswordLockActivity screen, String... pins) {
        // keys[d] is the key for digit d, so c - '0' indexes it; each PIN must hold digits only.
        int[] keys = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3, R.id.pin_key_4,
                R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};
        for (String pin : pins) {
            for (char c : pin.toCharArray()) {
                screen.findViewById(keys[c - '0']).performClick();
            }
        }
        return screen;
    }

    private static AppsPasswordLockActivity pinScreen(Intent intent) {
        return Robolectric.buildActivity(AppsPasswordLockActivity.class, intent).setup().get();
    }

    @Test
    public void pinLockGuardsTheWebAppsOnceSwitchedOn() throws Exception {
        SettingActivity settings = settings();
        // the row is hidden in this build (woqi); its switch still takes the tap
        settings.findViewById(R.id.apps_password_switch_btn).performClick();
        // Tapping the switch starts the PIN screen for setting a PIN; Ui.started yields that
        // intent.
        Intent enable = Ui.started();
        // The new PIN is typed twice, as setup asks for it again to confirm.
        AppsPasswordLockActivity setup = type(pinScreen(enable), "1234", "1234");
        // Hands the PIN screen's result code back to the settings screen, as the system would
        // after it finishes.
        shadowOf(settings).receiveResult(enable, shadowOf(setup).getResultCode(), null);
        assertEquals("应用密码设置成功", Ui.toast());

        // a web app left for longer than the app's start set (60 s) shows the PIN screen on return
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", mHost.server.httpUrl() + "/apps/leave.html")).setup();
        // A web app opened fresh starts no PIN screen.
        assertNull(Ui.started());
        web.pause().stop();
        // Moves the main looper's clock past 60 s while the web screen is stopped, so its return
        // counts as a long absence.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        web.restart().resume();
        AppsPasswordLockActivity lock = type(pinScreen(Ui.started()), "9999");
        // A wrong PIN keeps the lock screen open and turns its title to the wrong-PIN text.
        assertEquals(lock.getString(R.string.pin_wrong), ((TextView) lock.findViewById(R.id.pin_title)).getText().toString());
        assertFalse(lock.isFinishing());
        assertTrue(type(lock, "1234").isFinishing());

        settings.findViewById(R.id.apps_password_switch_btn).performClick();
        Intent disable = Ui.started();
        // Turning the switch off also asks for the PIN; the result delivered back must disable the
        // lock.
        shadowOf(settings).receiveResult(disable, shadowOf(type(pinScreen(disable), "1234")).getResultCode(), null);
        assertFalse(PrefUtils.getAppsPasswordLockEnabled(settings));
    }

    /** The bottom sheet of the exit button: row 0 exit, row 2 log out; the main screen then does it. */
    private ActivityController<MainActivity> exitSheet(int row) throws Exception {
        // Ui.main logs in and shows MainActivity; its controller is returned so the intent from
        // settings can be delivered to it.
        ActivityController<MainActivity> main = Ui.main(mHost, "zhangsan", "Zhang2024a");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_exit).performClick();
        Ui.tapSheetRow(row);
        // Either row closes the settings screen and starts MainActivity, which carries out the
        // exit or the logout.
        assertTrue(settings.isFinishing());
        Intent toMain = Ui.started();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        main.newIntent(toMain);
        return main;
    }

    @Test
    public void logsOut() throws Exception {
        ActivityController<MainActivity> main = exitSheet(2);
        // A logout must lead back to the login screen.
        Ui.backToLogin();
        assertTrue(main.get().isFinishing());
        // Logout clears the saved password and sets the logout flag.
        assertEquals("", SharePrefUtils.getPassword(mHost.app));
        assertTrue(SharePrefUtils.getLogoutFlag(mHost.app));
    }

    @Test
    public void exits() throws Exception {
        ActivityController<MainActivity> main = exitSheet(0);
        assertTrue(main.get().isFinishing());
        // Exiting starts the home screen and stops a service.
        assertEquals(Intent.CATEGORY_HOME, Ui.started().getCategories().iterator().next());
        assertNotNull(shadowOf(mHost.app).getNextStoppedService());
    }
}
