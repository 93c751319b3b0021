/*
 * Back steps through the page's history first. Only when no history remains does it open the
 * direct login screen and close this one.
 */
package com.renlelia.qixin.ui;

import android.content.Intent;

import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;

/**
 * 找回密码网页（登录失败过多时由登录流程打开，登录页已关闭）：页面同 SimpleWebViewActivity，
 * 离开时回到登录页。extras: url, with_share。
 */
public class ForgetPsdWebViewActivity extends SimpleWebViewActivity {

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        startActivity(new Intent(this, AccountDirectLoginActivity.class));
        finish();
    }
}
