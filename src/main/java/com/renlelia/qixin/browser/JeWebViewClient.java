package com.renlelia.qixin.browser;

import android.webkit.WebViewClient;

/**
 * Web client of a JeWebView. JeWebView makes one but does not install it: the JS bridge's own
 * client stays in place.
 */
public class JeWebViewClient extends WebViewClient {

    public JeWebViewClient(JeWebView webView) {
    }
}
