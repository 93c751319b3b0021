/*
 * Builds a read-only card for a local phone-book entry. onCreate queries the localContact rows for
 * the id, merges in the passed number, picks a display name and then draws one tappable row per
 * number. mNumbers is the shared state: it is ordered and free of duplicates, and its first entry
 * is what the call button dials. No service is bound and nothing is reloaded after onCreate.
 */
package com.renlelia.qixin.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The card of a phone-book contact (extra "jid": its id in the localContact table; optional
 * "phonenum"): its name and every number it has; a number or the call button calls it.
 */
public class PersonalVcardActivity extends JeActivity {
    private static final String TAG = PersonalVcardActivity.class.getSimpleName();

    private String mJid;
    private String mName;
    private List<String> mNumbers = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_vcard);
        mJid = getIntent().getStringExtra("jid");
        String phoneNum = getIntent().getStringExtra("phonenum");
        // Loading comes first so the duplicate check below sees the stored numbers.
        loadContact();
        if (!TextUtils.isEmpty(phoneNum) && !mNumbers.contains(phoneNum)) {
            // A new passed number goes to the front and becomes the call-button number. With
            // stored ["111","222"], passed "333" gives ["333","111","222"], while passed "222"
            // leaves the list unchanged.
            mNumbers.add(0, phoneNum);
        }
        if (TextUtils.isEmpty(mName)) {
            // Name fallback order: first number, then the id, then an empty string.
            mName = mNumbers.isEmpty() ? (mJid == null ? "" : mJid) : mNumbers.get(0);
        }
        initActionBar();
        initViews();
        setListeners();
    }

    private void loadContact() {
        // With no id there is no query, and the numbers come only from the extra.
        if (TextUtils.isEmpty(mJid)) {
            return;
        }
        // The id is bound as a selection argument rather than pasted into the where clause.
        Cursor cursor = getContentResolver().query(UserDataMeta.LocalContactTable.CONTENT_URI,
                new String[] { "name", "phonenum" }, "jid=?", new String[] { mJid }, null);
        if (cursor == null) {
            return;
        }
        // Each row holds one number of the contact; the name comes from the first row whose name
        // is non-empty.
        while (cursor.moveToNext()) {
            if (TextUtils.isEmpty(mName)) {
                mName = cursor.getString(0);
            }
            String number = cursor.getString(1);
            if (!TextUtils.isEmpty(number) && !mNumbers.contains(number)) {
                mNumbers.add(number);
            }
        }
        cursor.close();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.title_personal_vcard);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        ((TextView) getViewById(R.id.person_vcard_name)).setText(mName);
        CircleImageView avatarView = getViewById(R.id.person_vcard_avatar);
        avatarView.setImageResource(R.drawable.default_image);
        // Phone-book contacts have no chat, so the send button is hidden.
        getViewById(R.id.person_vcard_send).setVisibility(View.GONE);
        // Hidden when there is no number, which also keeps onClick from reaching mNumbers.get(0)
        // on an empty list.
        getViewById(R.id.person_vcard_call).setVisibility(mNumbers.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout infoLayout = getViewById(R.id.person_vcard_info);
        for (final String number : mNumbers) {
            TextView row = new TextView(this);
            // Rows are built in code; setPadding takes pixels, not dp.
            row.setPadding(0, 24, 0, 24);
            row.setTextColor(getResources().getColor(R.color.main_title_color));
            row.setText(getString(R.string.vcard_row, getString(R.string.vcard_phone), number));
            // Each row's listener captures its own final loop variable, so a tap dials that row's
            // number.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneUtils.callPhone(PersonalVcardActivity.this, number);
                }
            });
            infoLayout.addView(row);
        }
    }

    @Override
    protected void setListeners() {
        // The rows got their listeners in initViews and the back button in initActionBar; only the
        // call button is left.
        getViewById(R.id.person_vcard_call).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.person_vcard_call:
                // Dials the first number: the passed one when it was new, otherwise the first
                // stored one.
                PhoneUtils.callPhone(this, mNumbers.get(0));
                break;
            default:
                break;
        }
    }
}
