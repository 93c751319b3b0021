/*
 * Forwards WebView chrome events to the JeWebView and to the controller it returns. Each event
 * first checks that a controller is set, so a view with no controller ignores progress, titles and
 * file-chooser requests and gets the default window and custom-view behaviour.
 */
package com.renlelia.qixin.browser;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the page's progress and title to its JeWebView, and its file chooser and window requests
 * to the view's controller.
 */
public class JeWebChromeClient extends WebChromeClient {

    private final JeWebView mWebView;

    public JeWebChromeClient(JeWebView webView) {
        mWebView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mWebView.getJeWebViewController() != null) {
            mWebView.update(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (mWebView.getJeWebViewController() != null) {
            // The view's current URL is passed along with the title.
            mWebView.update(title, view.getUrl());
        }
    }

    /** Android 4.1-4.4 (not part of the public API, called by the system by name). */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mWebView.getJeWebViewController() != null) {
            mWebView.getJeWebViewController().openFileChooser(uploadMsg);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning false tells the WebView that no chooser was shown; returning true leaves the
        // controller responsible for calling filePathCallback.
        if (mWebView.getJeWebViewController() == null) {
            return false;
        }
        mWebView.getJeWebViewController().showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (mWebView.getJeWebViewController() != null) {
            mWebView.getJeWebViewController().onCreateView(view, resultMsg);
        }
        // Returns false in every case, which tells the WebView that no new window was supplied by
        // this method, even after the controller has seen the request.
        return false;
    }

    @Override
    public void onHideCustomView() {
        // The default handling runs only when there is no controller or the controller reports
        // that it closed no full-screen view itself.
        if (mWebView.getJeWebViewController() == null || !mWebView.getJeWebViewController().onHideCustomView()) {
            super.onHideCustomView();
        }
    }
}
