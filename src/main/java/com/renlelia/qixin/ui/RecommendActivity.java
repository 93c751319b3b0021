package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ShareMsgUtils;

/**
 * 推荐企信给别人：显示以自己名字（extra "name"）写的推荐语，经系统分享发出。
 */
public class RecommendActivity extends JeActivity {
    private static final String TAG = RecommendActivity.class.getSimpleName();

    private String mName;
    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_text);
        mName = getIntent().getStringExtra("name");
        initActionBar();
        initViews();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.recommend_qixin);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mText = TextUtils.isEmpty(mName) ? getString(R.string.scra_recommend_text_noname)
                : getString(R.string.scra_recommend_text, mName);
        ((TextView) getViewById(R.id.share_text)).setText(mText);
        getViewById(R.id.share_avatar).setVisibility(View.GONE);
        getViewById(R.id.btn_enter).setVisibility(View.GONE);
        Button shareBtn = getViewById(R.id.btn_share);
        shareBtn.setOnClickListener(this);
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
