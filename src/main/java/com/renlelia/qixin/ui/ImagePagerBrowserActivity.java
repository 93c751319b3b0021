package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.ui.adapter.ImageBrowserAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over a conversation's images. Extras: "image_paths" and "image_urls", two
 * string lists of the same length (an image with a local path is one the user sent and is shown
 * from that file, the others are loaded from their URL), and "position", the image shown first.
 * A tap on an image hides or shows the "n/total" bar.
 */
public class ImagePagerBrowserActivity extends JeActivity {
    private static final String TAG = ImagePagerBrowserActivity.class.getSimpleName();

    private List<NonTextImage> mImages = new ArrayList<NonTextImage>();
    private ViewPager mViewPager;
    private TextView mIndexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager_browser);
        ArrayList<String> paths = getIntent().getStringArrayListExtra("image_paths");
        ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
        int count = Math.max(paths == null ? 0 : paths.size(), urls == null ? 0 : urls.size());
        for (int i = 0; i < count; i++) {
            String path = paths != null && i < paths.size() ? paths.get(i) : null;
            String url = urls != null && i < urls.size() ? urls.get(i) : null;
            mImages.add(new NonTextImage(!TextUtils.isEmpty(path), path, url));
        }
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    @Override
    protected void initViews() {
        mViewPager = getViewById(R.id.image_browser_pager);
        mIndexText = getViewById(R.id.image_browser_index);
        mViewPager.setAdapter(new ImageBrowserAdapter(this, mImages, null));
        if (mImages.isEmpty()) {
            mIndexText.setVisibility(View.GONE);
            return;
        }
        int position = getIntent().getIntExtra("position", 0);
        if (position < 0 || position >= mImages.size()) {
            position = 0;
        }
        // With more than one image the pager wraps around: start in the middle of its range, on
        // the page that shows the wanted image.
        if (mImages.size() > 1) {
            int middle = Integer.MAX_VALUE / 2;
            position = middle - middle % mImages.size() + position;
        }
        mViewPager.setCurrentItem(position);
        showIndex(position);
    }

    @Override
    protected void setListeners() {
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
    }

    private void showIndex(int position) {
        mIndexText.setText((position % mImages.size() + 1) + "/" + mImages.size());
    }

    public void hideInfo() {
        mIndexText.setVisibility(View.GONE);
    }

    public void showInfo() {
        if (!mImages.isEmpty()) {
            mIndexText.setVisibility(View.VISIBLE);
        }
    }
}
