/*
 * Stand-in for com.github.lzyzsd.jsbridge.CallBackFunction (JsBridge library, not served): hands a
 * handler's answer back to the page's callback. Written from the callers in browser/JeWebView and
 * ui/WebViewActivity.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
