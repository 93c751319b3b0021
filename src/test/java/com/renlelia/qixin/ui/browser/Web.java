package com.renlelia.qixin.ui.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.WebViewActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/** The login screen's steps, the browser opened and called as a page would, the main looper. */
final class Web {

    private Web() {
    }

    /** Server addresses, then LoginAsyncTask with zhangsan's saved account, as the login screen does. */
    static ICoreService login(CoreHost host) throws Exception {
        host.findServer();
        ICoreService core = host.bind();
        host.login(core, "zhangsan", "Zhang2024a");
        return core;
    }

    /** Opens the browser with the Intent its caller built; the page loads once CoreService is bound. */
    static WebViewActivity open(Intent intent) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        idle();
        return web;
    }

    static WebView view(WebViewActivity web) {
        return (WebView) web.findViewById(R.id.webview);
    }

    /** What the page's WebViewJavascriptBridge.callHandler(name, data, callback) does through the stand-in. */
    static void call(WebViewActivity web, String name, String data) {
        ((BridgeWebView.NativeBridge) shadowOf(view(web)).getJavascriptInterface(BridgeWebView.NATIVE_NAME))
                .callHandler(name, data, "cb_1");
        idle();
    }

    /** The answer last handed to the page's callback, or null. */
    static String answer(WebViewActivity web) throws Exception {
        String js = shadowOf(view(web)).getLastEvaluatedJavascript();
        String start = "WebViewJavascriptBridge._respond(\"cb_1\",";
        if (js == null || !js.startsWith(start)) {
            return null;
        }
        return new JSONArray("[" + js.substring(start.length(), js.length() - 2) + "]").getString(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
