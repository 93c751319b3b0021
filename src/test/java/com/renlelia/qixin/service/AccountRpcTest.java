package com.renlelia.qixin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Rpc;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AccountRpcTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void fetchesServerAddressesAndPreLogsIn() throws Exception {
        mHost.findServer();
        assertEquals(mHost.server.xmppPort(), JeApplication.mServerAddr.mXmppLoginPort);
        assertEquals("127.0.0.1", JeApplication.mServerAddr.getEimHttpsIP(mHost.app));

        Rpc rpc = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, rpc).preLogin("13800000001", "1.0.0");

        JSONObject result = new JSONObject(rpc.await().result);
        assertEquals("zhangsan", result.getString("username"));
        assertEquals("normal", result.getString("status"));
        assertEquals("1.0.0", result.getJSONObject("installation").getString("version"));
    }

    @Test
    public void olderServerWithoutPreLoginAnswersSearchUsername() throws Exception {
        mHost.findServer();
        mHost.server.rpc.remove("utils.client.preLogin");
        Rpc preLogin = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, preLogin).preLogin("13800000002", "1.0.0");
        assertEquals(-32601, preLogin.await().error.getErrorCode());

        Rpc search = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, search).requestEIMAccount("13800000002");

        assertEquals("lisi", new JSONObject(search.await().result).getString("username"));
    }

    @Test
    public void unknownUserIs612() throws Exception {
        mHost.findServer();
        Rpc search = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, search).SearchUserName("13999999999");

        assertEquals(612, search.await().error.getErrorCode());
    }

    @Test
    public void registersByPhoneThenLogsIn() throws Exception {
        mHost.findServer();
        String phone = "13900000009";
        Rpc apply = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, apply).requestAuthCodeByAuthKey(phone, "userRegister", "byPhone", "sms");
        assertNull(apply.await().error);
        String code = mHost.server.authCodes().get(phone);
        Rpc verify = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, verify).requestVerifyCodeByAuthKey(phone, code);
        assertNull(verify.await().error);

        Rpc register = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, register).requestUserRegister(phone, code, "孙七", "Sun2024abc");
        String username = new JSONObject(register.await().result).getString("username");

        assertEquals(3, mHost.login(mHost.bind(), username, "Sun2024abc", 30));
    }

    @Test
    public void resetsPasswordByPhoneThenLogsIn() throws Exception {
        mHost.findServer();
        String phone = "13800000002";
        Rpc apply = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, apply).requestAuthCodeByAuthKey(phone, "modifyPwd", "byPhone", "sms");
        assertNull(apply.await().error);
        Rpc wrong = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, wrong).requestModifyPwd(phone, "000000x", "Lisi2025new");
        assertEquals(605, wrong.await().error.getErrorCode());

        Rpc modify = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, modify)
                .requestModifyPwd(phone, mHost.server.authCodes().get(phone), "Lisi2025new");
        assertEquals("lisi", new JSONObject(modify.await().result).getString("username"));

        assertEquals(3, mHost.login(mHost.bind(), "lisi", "Lisi2025new", 30));
    }

    @Test
    public void weakPasswordIsRefusedWith605AndTheServersMessage() throws Exception {
        mHost.findServer();
        Rpc weak = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, weak).checkPassword("12345678");
        JeJSONRPCException error = weak.await().error;
        assertEquals(605, error.getErrorCode());
        assertEquals(mHost.server.data().getJSONObject("passwordPolicy").getString("message"),
                new JSONObject(error.getMessage()).getString("message"));

        Rpc strong = new Rpc();
        JSONRPCCallerAux.getRPCCaller(mHost.app, strong).checkPassword("Zhang2024a");
        assertNull(strong.await().error);
    }
}
