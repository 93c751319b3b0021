package com.renlelia.qixin.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Apps opened from the screens into the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        Web.login(mHost);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void appFromPlusPopupOpensWithTheUserIdentifier() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Web.idle();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        toolbar.getMenu().getItem(1).getActionView().performClick();
        PopupWindow popup = shadowOf(mHost.app).getLatestPopupWindow();
        RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        View attendance = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.popup_item_name);
            if ("考勤".equals(name.getText().toString())) {
                attendance = grid.getChildAt(i);
            }
        }
        attendance.performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        Web.idle();
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(mHost.server.httpUrl() + "/apps/attendance.html&userIdentify=oauth-zhangsan", url);
    }
}
