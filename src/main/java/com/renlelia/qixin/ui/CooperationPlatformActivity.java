package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ShareMsgUtils;

/**
 * 推广平台：介绍推广合作，并可把推广语经系统分享发出。
 */
public class CooperationPlatformActivity extends JeActivity {
    private static final String TAG = CooperationPlatformActivity.class.getSimpleName();

    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_text);
        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.promotion);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mText = getString(R.string.scra_promotion_text);
        ((TextView) getViewById(R.id.share_text)).setText(mText);
        getViewById(R.id.share_avatar).setVisibility(View.GONE);
        getViewById(R.id.btn_enter).setVisibility(View.GONE);
        getViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            ShareMsgUtils.shareURL(this, mText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
