/*
 * Shows the passed text full-screen without an action bar, and a tap on the text or on its layout
 * closes it.
 */
package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;

/**
 * 放大显示一段文字（extra "show_text"，String 或带格式的 CharSequence），点一下关闭。
 */
public class ShowTextActivity extends JeActivity {
    private static final String TAG = ShowTextActivity.class.getSimpleName();

    private CharSequence mText;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_text);
        // getCharSequenceExtra reads both a String and a Spanned text
        mText = getIntent().getCharSequenceExtra("show_text");
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            // Hidden so that only the text fills the screen.
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViews() {
        mTextView = getViewById(R.id.show_text);
        // A missing extra shows an empty text.
        mTextView.setText(mText == null ? "" : mText);
    }

    @Override
    protected void setListeners() {
        mTextView.setOnClickListener(this);
        // Both the text and its surrounding layout take the tap, so touching anywhere closes the
        // screen.
        getViewById(R.id.show_text_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every registered view closes the screen, so no id check is needed.
        finish();
    }
}
