/*
 * Stand-in for com.github.lzyzsd.jsbridge.DefaultHandler (JsBridge library, not served): answers
 * calls to names nobody registered. Written from its use in browser/JeWebView.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // nothing is registered under that name: the page gets an empty answer
            function.onCallBack("");
        }
    }
}
