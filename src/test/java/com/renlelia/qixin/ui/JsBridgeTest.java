package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.renlelia.qixin.browser.JeWebView;
import com.renlelia.qixin.browser.JeWebViewController;
import com.renlelia.qixin.browser.JsFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** A page calls a handler JeWebView registered by name; the screen's answer goes back to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /** The screen side (WebViewActivity in the app): answers getLocation with a position. */
    private static class Screen implements JeWebViewController {
        final Map<String, String> received = new HashMap<>();
        String calledName;

        @Override
        public void onHandleMessage(Map<String, String> data, String functionName, CallBackFunction callBackFunction) {
            received.putAll(data);
            calledName = functionName;
            callBackFunction.onCallBack("[{\"longitude\":\"113.26\",\"latitude\":\"23.13\",\"address\":\"广州\"}]");
        }

        @Override
        public void updateTitle(String title) {
        }

        @Override
        public void updateProgress(int progress) {
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        }

        @Override
        public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        }

        @Override
        public void onCreateView(WebView view, Message resultMsg) {
        }

        @Override
        public boolean onHideCustomView() {
            return false;
        }
    }

    @Test
    public void pageCallsHandlerByNameAndGetsItsAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JeWebView webView = new JeWebView(activity);
        Screen screen = new Screen();
        webView.setJeWebViewController(screen);

        // a loaded page gets the script that defines WebViewJavascriptBridge.callHandler
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/app.html");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge="));

        // what that script does for WebViewJavascriptBridge.callHandler('getLocation', {...}, cb)
        BridgeWebView.NativeBridge page = (BridgeWebView.NativeBridge) shadowOf(webView).getJavascriptInterface("JsBridgeNative");
        page.callHandler(JsFunction.GET_LOCATION, "{\"type\":\"gps\"}", "cb_1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(JsFunction.GET_LOCATION, screen.calledName);
        assertEquals("gps", screen.received.get("type"));
        assertEquals("WebViewJavascriptBridge._respond(\"cb_1\","
                        + "\"[{\\\"longitude\\\":\\\"113.26\\\",\\\"latitude\\\":\\\"23.13\\\",\\\"address\\\":\\\"广州\\\"}]\");",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
