/*
 * Reads the url and the share flag from the intent, then loads the url in a WebView with
 * JavaScript and DOM storage on, keeping every followed link inside it. The action bar starts with
 * an empty title and takes each page title as it arrives. The back key steps back through page
 * history before leaving, and the WebView is destroyed with the activity.
 */
package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ShareMsgUtils;

/**
 * 简单网页：打开 extra "url" 的页面，标题取页面标题；extra "with_share" 为 true 时菜单里可分享链接。
 */
public class SimpleWebViewActivity extends JeActivity {
    private static final String TAG = SimpleWebViewActivity.class.getSimpleName();

    private static final int MENU_SHARE = 1;

    protected String mUrl;
    private boolean mWithShare;

    protected WebView mWebView;
    private TextView mEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);

        mUrl = getIntent().getStringExtra("url");
        mWithShare = getIntent().getBooleanExtra("with_share", false);
        JeLog.d(TAG, "url: " + mUrl + ", with_share: " + mWithShare);

        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Left empty until onReceivedTitle supplies the page title.
            ab.setTitle("");
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mWebView = getViewById(R.id.webview);
        mEmptyText = getViewById(R.id.empty_text);

        // Without a url nothing is loaded and no clients are set; only the empty text shows, and
        // onCreateOptionsMenu adds no share item either.
        if (TextUtils.isEmpty(mUrl)) {
            mWebView.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyText.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                ActionBar ab = getSupportActionBar();
                // A null title keeps the one already shown.
                if (ab != null && title != null) {
                    ab.setTitle(title);
                }
            }
        });
        mWebView.loadUrl(mUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mWithShare && !TextUtils.isEmpty(mUrl)) {
            menu.add(0, MENU_SHARE, 0, R.string.share);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow acts like the system back action.
                onBackPressed();
                return true;
            case MENU_SHARE:
                // Shares the url the screen was opened with, not the page currently shown after
                // any navigation.
                ShareMsgUtils.shareURL(this, mUrl);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 先在页面内后退
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Releases the WebView's resources together with the activity.
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
