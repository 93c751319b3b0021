/*
 * Drives the account screens as a user would, against a CoreHost started fresh for each test and
 * stopped after it, without logging in first. The tests cover password login, automatic re-login
 * from saved preferences, refusal messages, server settings, registration and reset by SMS code,
 * forced password change, server-ended sessions and per-user databases. A login goes through the
 * login screen, then AccountLoginConnectActivity, then either the main screen or back to the login
 * screen with a toast. Ui.follow waits for each start in turn. Server-side state such as users,
 * issued auth codes and pushed messages is read straight from mHost.server.
 */
package com.renlelia.qixin.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ModifyPasswordActivity;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.pub.PublicModule;

/** The login screens, driven as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh login screen each time, so earlier input does not carry over.
     */
    private static void login(String account, String password) {
        AccountDirectLoginActivity login = Robolectric.buildActivity(AccountDirectLoginActivity.class).setup().get();
        type(login, R.id.input_phone_num, account);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in from the login screen and returns the toast the login screen shows when it comes back. */
    private String refused(String account, String password) throws Exception {
        // A refused login returns to the login screen, and the toast is read after that screen is
        // up.
        login(account, password);
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(AccountDirectLoginActivity.class, 40);
        return Ui.toast();
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        // The account typed is a phone number, while the saved username is the server account
        // name.
        login("13800000001", "Zhang2024a");
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(MainActivity.class, 40);

        assertTrue(mHost.bind().isStarted());
        assertEquals("zhangsan", SharePrefUtils.getUsername(mHost.app));
    }

    @Test
    public void logsInAgainByItselfOnTheNextStart() throws Exception {
        // left by an earlier login: wizard done, account and password saved, not logged out
        SharePrefUtils.saveWizardFlagPreferece(mHost.app, false);
        SharePrefUtils.saveUserToPreference(mHost.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(mHost.app, "Zhang2024a");

        // With those preferences the welcome screen goes straight to the connect screen without
        // showing the login form.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(MainActivity.class, 40);

        assertTrue(mHost.bind().isStarted());
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        // Adds an account whose status marks it as having left the company.
        mHost.server.addUser(new JSONObject().put("username", "qianqi").put("password", "Qian2024d")
                .put("name", "钱七").put("phone", "13800000005").put("status", "dimission"));

        // Four refusals in turn: unknown phone, locked account, account that has left, and wrong
        // password.
        assertEquals("用户不存在", refused("13900000000", "Zhang2024a"));
        assertEquals("帐号已被锁定，请联系管理员", refused("13800000004", "Zhao2024c"));
        assertEquals("您已离职，帐号不可再登录", refused("13800000005", "Qian2024d"));
        assertEquals("手机号码或密码错误", refused("13800000001", "Wrong2024x"));

        // the general configuration came with the server addresses: "forgot password" opens its page
        Robolectric.buildActivity(AccountDirectLoginActivity.class).setup().get()
                .findViewById(R.id.reset_password_text).performClick();
        // The reset link is built from the server's HTTP address plus /resetPwd.html.
        assertEquals(mHost.server.httpUrl() + "/resetPwd.html", Ui.started().getStringExtra("url"));

        // then the right password, on the same service: one login logs in
        login("13800000001", "Zhang2024a");
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(MainActivity.class, 40);
    }

    @Test
    public void serverAddressIsSavedAndUsedByTheNextLogin() throws Exception {
        // Starts from a saved outer address that differs from the host's, so the later login only
        // works if the new address is saved.
        SharePrefUtils.saveSrvToPreference(mHost.app, "", "127.0.0.9", 5222);
        ServerSettingActivity settings = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
        // Both address fields empty gives the empty-address toast.
        type(settings, R.id.innerNetwork_EditText, "");
        type(settings, R.id.outerNetwork_EditText, "");
        settings.findViewById(R.id.serverSetting_Button).performClick();
        assertEquals("服务器地址不能为空", Ui.toast());
        // An octet of 300 is above 255, so the address is refused as invalid.
        type(settings, R.id.outerNetwork_EditText, "192.168.1.300");
        settings.findViewById(R.id.serverSetting_Button).performClick();
        assertEquals(settings.getString(R.string.ip_addr_invalid), Ui.toast());

        type(settings, R.id.outerNetwork_EditText, mHost.server.host());
        type(settings, R.id.portNetwork_EditText, String.valueOf(mHost.server.xmppPort()));
        settings.findViewById(R.id.serverSetting_Button).performClick();
        // A valid host and port are saved and the screen finishes.
        assertTrue(settings.isFinishing());

        login("13800000001", "Zhang2024a");
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(MainActivity.class, 40);
        // The outer IP saved is the one typed on the settings screen.
        assertEquals(mHost.server.host(), SharePrefUtils.getEimOutIp(mHost.app));
    }

    /** The register entry (hidden in this build, AccountDirectLoginActivity's register_text) opens the phone screen so. */
    private AccountInputPhoneActivity phoneScreen(int type, String phone) throws Exception {
        mHost.findServer();   // ServerAddr is static: point it at this test's stand-in, as a fresh start would
        // Type 1 is used for registration and type 2 for password reset in the tests below.
        Intent intent = new Intent().setClassName("com.gdunicom.woqi", AccountInputPhoneActivity.class.getName())
                .putExtra("type", type).putExtra("title", "title");
        AccountInputPhoneActivity screen = Robolectric.buildActivity(AccountInputPhoneActivity.class, intent).setup().get();
        type(screen, R.id.input_phone_num, phone);
        screen.findViewById(R.id.next_step).performClick();
        return screen;
    }

    private AccountInputAuthCodeActivity authCodeScreen(final String phone) throws Exception {
        // The verify sheet opens as a dialog once the number is accepted.
        Ui.until("verify sheet", 10, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Row 0 of the sheet leads to the auth-code screen.
        Ui.tapSheetRow(0);
        AccountInputAuthCodeActivity code = Ui.follow(AccountInputAuthCodeActivity.class, 5);
        // The code is known only once the server has recorded it for that phone.
        Ui.until("auth code sent", 10, new Callable<Boolean>() {
            public Boolean call() {
                return mHost.server.authCodes().containsKey(phone);
            }
        });
        type(code, R.id.input_auth_code, mHost.server.authCodes().get(phone));
        return code;
    }

    @Test
    public void registersWithPhoneAndLogsIn() throws Exception {
        // An already registered number stays on the phone screen with a toast.
        AccountInputPhoneActivity phone = phoneScreen(1, "13800000002");
        Ui.until("already registered", 10, new Callable<Boolean>() {
            public Boolean call() {
                return "手机号码13800000002已注册".equals(Ui.toast());
            }
        });

        // a new number on the same screen: the auth-code screen gets no name of the first one
        type(phone, R.id.input_phone_num, "13900000009");
        phone.findViewById(R.id.next_step).performClick();
        AccountInputAuthCodeActivity code = authCodeScreen("13900000009");
        // The name field starts empty for the new number.
        assertEquals("", ((EditText) code.findViewById(R.id.input_name)).getText().toString());
        type(code, R.id.input_name, "孙八");
        type(code, R.id.input_password, "Sun2024e");
        code.findViewById(R.id.btn_submit).performClick();
        Ui.follow(AccountLoginConnectActivity.class, 10);
        Ui.follow(MainActivity.class, 40);

        assertEquals("孙八", mHost.server.findUser("13900000009").getString("name"));
        // A registered account's username is "u" followed by its phone number.
        assertEquals("u13900000009", SharePrefUtils.getUsername(mHost.app));
    }

    @Test
    public void resetsForgottenPasswordByPhone() throws Exception {
        // Type 2 resets the password of the existing account with that phone.
        phoneScreen(2, "13800000002");
        AccountInputAuthCodeActivity code = authCodeScreen("13800000002");
        type(code, R.id.input_password, "Lisi2025new");
        code.findViewById(R.id.btn_submit).performClick();
        Ui.follow(AccountLoginConnectActivity.class, 10);
        Ui.follow(MainActivity.class, 40);

        // Login after the reset ends as the existing account.
        assertEquals("lisi", SharePrefUtils.getUsername(mHost.app));
    }

    @Test
    public void weakPasswordIsChangedRightAfterTheLogin() throws Exception {
        // the server's checkPassword answers 605: the login ends in result 2, the password change
        login("13800000003", "12345678");
        Ui.follow(AccountLoginConnectActivity.class, 5);
        // A weak password leads from the connect screen to the password change instead of the main
        // screen.
        ModifyPasswordActivity modify = Ui.follow(ModifyPasswordActivity.class, 40);
        modify.findViewById(R.id.btn_resend).performClick();
        // Here the code is keyed by username, not by phone.
        Ui.until("auth code sent", 10, new Callable<Boolean>() {
            public Boolean call() {
                return mHost.server.authCodes().containsKey("wangwu");
            }
        });
        type(modify, R.id.input_auth_code, mHost.server.authCodes().get("wangwu"));
        type(modify, R.id.input_password, "Wang2025f");
        type(modify, R.id.input_password_confirm, "Wang2025f");
        modify.findViewById(R.id.btn_submit).performClick();
        // The new password is saved locally once the change succeeds.
        Ui.until("password changed", 10, new Callable<Boolean>() {
            public Boolean call() {
                return "Wang2025f".equals(SharePrefUtils.getPassword(mHost.app));
            }
        });
        assertEquals("Wang2025f", mHost.server.findUser("wangwu").getString("password"));
        // After the change the app goes on to the main screen.
        Ui.follow(MainActivity.class, 5);
    }

    @Test
    public void sessionsTheServerEndsSayWhyOnTheLoginScreen() throws Exception {
        // Reasons and tips are parallel arrays, matched by index.
        String[] reasons = {"password-changed", "account-deleted", "account-limited", "company-deleted",
                "company-limited", "resource-deleted"};
        String[] tips = {"您的密码已在其他地方修改，请重新登录。", "您的帐号已被管理员删除，请联系管理员。",
                "您的帐号登录受限，请联系管理员。", "您所在的企业已被删除，请联系管理员。",
                "您所在的企业已被停用，请联系管理员。", "您的帐号资源已被删除，请联系管理员。"};
        for (int i = 0; i < reasons.length; i++) {
            // Each round logs in again and shows the main screen, since the previous round ended
            // the session.
            Ui.main(mHost, "zhangsan", "Zhang2024a");

            mHost.server.endSessions("zhangsan", reasons[i]);

            // The app brings the login screen back through an alarm, which backToLogin fires.
            Ui.backToLogin();
            Dialog warning = ShadowDialog.getLatestDialog();
            // The reason is the assertion message, so a failure names the round.
            assertEquals(reasons[i], tips[i], ((TextView) warning.findViewById(R.id.dialog_tip)).getText().toString());
            // The dialog is dismissed so the next round starts without it.
            warning.findViewById(R.id.dialog_ok).performClick();
        }
    }

    /** The last messages of the sessions in the user's database file (none before it is made). */
    private List<String> lastMessages(String user) {
        List<String> texts = new ArrayList<String>();
        // Each user has a database file named after the username plus "_dyqx.db".
        File file = mHost.app.getDatabasePath(user + "_dyqx.db");
        // No file yet means an empty list, not an error.
        if (file.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("SELECT lastmessage FROM sessions", null);
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
            c.close();
            db.close();
        }
        return texts;
    }

    @Test
    public void anotherUserAfterALogoutHasADatabaseOfTheirOwn() throws Exception {
        final PublicModule news = PublicModule.of(mHost.server);
        ActivityController<MainActivity> main = Ui.main(mHost, "zhangsan", "Zhang2024a");
        // The message is pushed only after login, so it lands in the first user's session.
        news.pushMessage("news", "zhangsan", "给张三的新闻");
        Ui.until("zhangsan's session", 10, () -> lastMessages("zhangsan").contains("给张三的新闻"));

        // logs out from the settings' exit sheet (row 2), then lisi logs in on the login screen
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_exit).performClick();
        // Row 2 of the exit sheet logs out.
        Ui.tapSheetRow(2);
        // The logout's Intent is delivered to the existing main screen, which then brings back the
        // login screen.
        main.newIntent(Ui.started());
        AccountDirectLoginActivity login = Ui.backToLogin();
        type(login, R.id.input_phone_num, "13800000002");
        type(login, R.id.input_password, "Lisi2024b");
        login.findViewById(R.id.btn_login).performClick();
        Ui.follow(AccountLoginConnectActivity.class, 5);
        Ui.follow(MainActivity.class, 40);
        news.pushMessage("news", "lisi", "给李四的新闻");
        Ui.until("lisi's session", 10, () -> lastMessages("lisi").contains("给李四的新闻"));

        // Each database holds only its own user's message, so the second login did not reuse the
        // first file.
        assertEquals(Collections.singletonList("给张三的新闻"), lastMessages("zhangsan"));
        assertEquals(Collections.singletonList("给李四的新闻"), lastMessages("lisi"));
    }
}
