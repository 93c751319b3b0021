package com.renlelia.qixin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renlelia.qixin.rpc.JeJSONRPCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** JeJSONRPCException reads the server's error code from the JSON text trimJSONString flattens. */
    @Test
    public void rpcErrorCodeComesFromTheServersJsonError() {
        assertEquals(605, new JeJSONRPCException("login", "{\"code\":605,\"message\":\"用户不存在\"}").getErrorCode());
    }

    @Test
    public void serverSettingsNeedValidAddressesAndPort() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(Utils.validateIPAddr(ctx, "192.168.1.10", "", "5222"));
        assertTrue(Utils.validateIPAddr(ctx, "", "im.example.com", "5222"));
        assertFalse(Utils.validateIPAddr(ctx, "192.168.1.300", "", "5222"));
        assertEquals(ctx.getString(com.renlelia.qixin.R.string.ip_addr_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.validateIPAddr(ctx, "10.0.0.1", "", "70000"));
        assertEquals(ctx.getString(com.renlelia.qixin.R.string.port_invalid), ShadowToast.getTextOfLatestToast());
    }
}
