package com.renlelia.qixin.browser;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.Map;

/**
 * The screen that hosts a JeWebView: it shows the page's title and progress, picks files for the
 * page and carries out what the page asks through the JS bridge.
 */
public interface JeWebViewController {

    void updateTitle(String title);

    void updateProgress(int progress);

    /** File chooser of pages on Android 4.x. */
    void openFileChooser(ValueCallback<Uri> uploadMsg);

    /** File chooser of pages on Android 5 and above. */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    /** The page asked for a new window. */
    void onCreateView(WebView view, Message resultMsg);

    /**
     * A bridge call from the page.
     * @param data             the call's parameters
     * @param functionName     the handler name (JsFunction)
     * @param callBackFunction answers the page
     */
    void onHandleMessage(Map<String, String> data, String functionName, CallBackFunction callBackFunction);

    /** @return true if the screen closed a full-screen view of the page */
    boolean onHideCustomView();
}
