/*
 * Shows the first screen before login, where either of two buttons opens the direct login screen
 * after storing a flag in shared preferences that the user should stay at the login page. Which of
 * two layouts is visible is decided once in initViews. onCreate runs initViews before setListeners
 * because the listeners use the buttons it finds. The back key is intercepted to return to the
 * home screen instead of closing this page.
 */
package com.renlelia.qixin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * 注册登录选择界面
 */
public class SinglePicWizardActivity extends JeActivity {
    private String TAG = SinglePicWizardActivity.class.getSimpleName();
    private Button loginBtn, loginBtn2;
    private LinearLayout mDYQXlaLayout, mOtherlaLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pic_wizard);
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        Button btnRegister = (Button) getViewById(R.id.btn_register);
        mDYQXlaLayout = (LinearLayout) getViewById(R.id.layout1);
        mOtherlaLayout = (LinearLayout) getViewById(R.id.layout2);
        // The two literals differ even ignoring case, so this test is always false: layout1 is
        // always hidden and layout2 always shown.
        if("woqi".equalsIgnoreCase("gzb")){
            mDYQXlaLayout.setVisibility(View.VISIBLE);
            mOtherlaLayout.setVisibility(View.GONE);
        }else{
            mDYQXlaLayout.setVisibility(View.GONE);
            mOtherlaLayout.setVisibility(View.VISIBLE);
        }

        loginBtn = (Button) getViewById(R.id.btn_login);
        loginBtn2 = (Button) getViewById(R.id.btn_login2);
    }

    @Override
    protected void setListeners() {
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is written first, then the login screen is opened; the second button
                // below does exactly the same, so both lead to one path.
                SharePrefUtils.saveStayAtLoginPage(SinglePicWizardActivity.this, true);
                ActivityUtils.skip2Activity(SinglePicWizardActivity.this, AccountDirectLoginActivity.class);
            }
        });
        loginBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePrefUtils.saveStayAtLoginPage(SinglePicWizardActivity.this, true);
                ActivityUtils.skip2Activity(SinglePicWizardActivity.this, AccountDirectLoginActivity.class);
            }
        });
    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void initActionBar() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key sends the app to the home screen instead of closing this page
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The home intent is started as a new task, so the launcher comes to the front while
            // this activity stays in its own task without being finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            // Returning true consumes the back key, so the default handling that would finish this
            // activity does not run; other keys go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
