/*
 * Tests entry points into WebViewActivity from MainActivity's plus popup and from the settings
 * guide row. It also tests bridge handlers that depend on the logged-in user: picking contacts,
 * opening name cards and opening the dialer. Before each test a CoreHost is started and Web.login
 * completes the login, and after each test the host is stopped.
 */
package com.renlelia.qixin.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JsFunction;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Apps and pages of the in-app browser that need the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        // Login finishes before any screen is built, because the app URL carries the user's
        // identifier and the name-card handler compares ids with the current user.
        Web.login(mHost);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void appFromPlusPopupOpensWithTheUserIdentifierAndThePageTitle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets MainActivity finish its posted work before the toolbar menu is used.
        Web.idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView().performClick();
        // The toolbar item at index 1 opens a popup whose content's first child is the app grid.
        RecyclerView grid = (RecyclerView) ((ViewGroup) shadowOf(mHost.app).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        // A RecyclerView has no child views until it is measured and laid out; the 1000 by 1000
        // layout gives the loop rows to search.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Items are matched by their shown label; if none matches, nothing starts and Web.open
            // gets no Intent.
            if ("考勤".equals(((TextView) item.findViewById(R.id.popup_item_name)).getText().toString())) {
                item.performClick();
            }
        }

        WebViewActivity web = Web.open(shadowOf(main).getNextStartedActivity());
        WebView view = Web.view(web);
        // The expected URL is the page path plus from=app and userIdentify set to the user's
        // identifier, e.g. "oauth-zhangsan".
        assertEquals(mHost.server.httpUrl() + "/apps/attendance.html?from=app&userIdentify=oauth-zhangsan",
                shadowOf(view).getLastLoadedUrl());
        // A title fed through the chrome client checks that the title bar copies the page's title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "考勤打卡");
        assertEquals("考勤打卡", ((TextView) web.findViewById(R.id.titleText)).getText().toString());
        // For a page opened as an app, the share button stays invisible.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.tab_right_btn).getVisibility());
    }

    @Test
    public void guideRowOpensTheConfiguredPage() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Web.idle();
        setting.findViewById(R.id.new_feature_layout).performClick();

        Intent opened = shadowOf(setting).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The guide row starts WebViewActivity with "/guide.html" on the host, passed in the same
        // "url" extra.
        assertEquals(mHost.server.httpUrl() + "/guide.html", opened.getStringExtra("url"));
    }

    @Test
    public void pageGetsThePickedContactsAsJson() throws Exception {
        WebViewActivity web = Web.open(new Intent(mHost.app, WebViewActivity.class)
                .putExtra("url", mHost.server.httpUrl() + "/apps/meeting.html"));
        // The data gives a preselected user list, a tenement id and a limit of "5", passed as a
        // string.
        Web.call(web, JsFunction.OPEN_CONTACT, "{\"user\":[{\"id\":\"lisi\"}],\"tenementId\":\"t1\",\"limit\":\"5\"}");

        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        // The picker is built from the Intent the handler started, confirmed, and its result
        // Intent fed back to the browser.
        PickMemberActivity picker = Robolectric.buildActivity(PickMemberActivity.class, pick).setup().get();
        Web.idle();
        picker.findViewById(R.id.pick_member_done).performClick();
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Web.idle();

        // The answer is a JSON array of the picked contacts, each with its id and a display name
        // filled in by the app.
        JSONArray picked = new JSONArray(Web.answer(web));
        assertEquals(1, picked.length());
        assertEquals("lisi", picked.getJSONObject(0).getString("id"));
        assertEquals("李四", picked.getJSONObject(0).getString("name"));
    }

    @Test
    public void pageOpensNameCardsAndTheDialer() throws Exception {
        WebViewActivity web = Web.open(new Intent(mHost.app, WebViewActivity.class)
                .putExtra("url", mHost.server.httpUrl() + "/apps/contacts.html"));

        Web.call(web, JsFunction.OPEN_CONTACT_ITEM, "{\"id\":\"lisi\"}");
        Intent card = shadowOf(web).getNextStartedActivity();
        assertEquals(OfficeVcardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("lisi@127.0.0.1", card.getStringExtra("jid"));

        Web.call(web, JsFunction.OPEN_CONTACT_ITEM, "{\"id\":\"zhangsan\"}");
        // The current user's own id opens MyNameCardActivity instead.
        assertEquals(MyNameCardActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        Web.call(web, JsFunction.MAKE_CALL, "{\"callNumber\":\"13800000002\"}");
        Intent dial = shadowOf(web).getNextStartedActivity();
        // MAKE_CALL only opens the dialer with ACTION_DIAL and a tel: URI; it does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }
}
