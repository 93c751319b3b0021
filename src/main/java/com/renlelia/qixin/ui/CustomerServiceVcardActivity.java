package com.renlelia.qixin.ui;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlelia.qixin.R;

/**
 * The card of the customer service account (extra "jid"): the public account card, plus the
 * service's own page from the extra "url" when the server configured one.
 */
public class CustomerServiceVcardActivity extends PublicAccountVcardActivity {
    private static final String TAG = CustomerServiceVcardActivity.class.getSimpleName();

    @Override
    protected void initViews() {
        super.initViews();
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            WebView webView = getViewById(R.id.pa_vcard_web);
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }
}
