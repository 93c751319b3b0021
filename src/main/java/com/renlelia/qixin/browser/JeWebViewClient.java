package com.renlelia.qixin.browser;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

/**
 * Web client of a JeWebView. It is the JS bridge's client, so each loaded page keeps the bridge.
 */
public class JeWebViewClient extends BridgeWebViewClient {

    public JeWebViewClient(JeWebView webView) {
        super(webView);
    }
}
