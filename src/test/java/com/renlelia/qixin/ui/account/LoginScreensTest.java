package com.renlelia.qixin.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    private AccountDirectLoginActivity typeAndLogin(String account, String password) {
        AccountDirectLoginActivity login = Robolectric.buildActivity(AccountDirectLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_phone_num)).setText(account);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        typeAndLogin("13800000001", "Zhang2024a");
        Ui.follow(AccountLoginConnectActivity.class, 5);
        MainActivity main = Ui.follow(MainActivity.class, 40);

        assertTrue(mHost.bind().isStarted());
        assertEquals("zhangsan", SharePrefUtils.getUsername(main));
    }
}
