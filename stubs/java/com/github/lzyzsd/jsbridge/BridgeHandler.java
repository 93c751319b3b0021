/*
 * Stand-in for com.github.lzyzsd.jsbridge.BridgeHandler (JsBridge library, not served): a native
 * handler the page calls by name. Written from the callers in browser/JeWebView.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    /**
     * @param data     what the page sent (usually a JSON string)
     * @param function answers the page
     */
    void handler(String data, CallBackFunction function);
}
