/*
 * Opens the image browser on the second of three images and checks the "n/total" index text as
 * pages change and as the info is hidden and shown.
 */
package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** A chat's images open full screen on the tapped one, "n/total" follows the pages, a tap hides it. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerBrowserTest {

    @Test
    public void opensOnTheTappedImageAndTogglesTheIndex() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerBrowserActivity.class);
        // Paths and URLs are parallel lists: an empty path means the URL is used for that image,
        // and the reverse.
        intent.putStringArrayListExtra("image_paths", new ArrayList<String>(Arrays.asList("/sdcard/a.jpg", "", "")));
        intent.putStringArrayListExtra("image_urls", new ArrayList<String>(Arrays.asList("", "http://127.0.0.1:1/b", "http://127.0.0.1:1/c")));
        // Position is zero-based, so 1 selects the second image.
        intent.putExtra("position", 1);
        ImagePagerBrowserActivity activity = Robolectric.buildActivity(ImagePagerBrowserActivity.class, intent).setup().get();

        TextView index = (TextView) activity.findViewById(R.id.image_browser_index);
        // The index shows position plus one over the total: 1 + 1 = 2 of 3.
        assertEquals("2/3", index.getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.image_browser_pager);
        // Moves two pages past the second image. The expected "1/3" shows that the index wraps
        // back to the first image.
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        assertEquals("1/3", index.getText().toString());

        // hideInfo and showInfo switch the index between GONE and VISIBLE.
        activity.hideInfo();
        assertEquals(View.GONE, index.getVisibility());
        activity.showInfo();
        assertEquals(View.VISIBLE, index.getVisibility());
    }
}
