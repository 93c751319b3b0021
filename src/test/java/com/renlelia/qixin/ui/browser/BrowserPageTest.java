/*
 * Runs WebViewActivity under Robolectric against the CoreHost server. Most tests open a page from
 * the host's HTTP base URL and call a native handler the way the page's bridge would, through
 * Web.call. They then act as the user in the dialog, location fix or activity result that the
 * handler starts, and read what went back to the page's callback with Web.answer. One test reaches
 * the browser from a news card instead, and one drives the WebChromeClient's file chooser
 * directly. Each test starts a fresh host before it runs and stops it afterwards.
 */
package com.renlelia.qixin.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JsFunction;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.adapter.NewsMessageAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

/** Pages in the in-app browser: news cards, the JS bridge's answers, files for the page's file input. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageTest {

    /**
     * Started in setUp and stopped in tearDown; it supplies the application context and the server
     * whose base URL every page is loaded from.
     */
    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Appends a path such as "/apps/leave.html" to the host's base URL and passes it as the "url"
     * extra; Web.open then runs the main looper so the page has loaded.
     */
    private WebViewActivity open(String page) {
        return Web.open(new Intent(mHost.app, WebViewActivity.class).putExtra("url", mHost.server.httpUrl() + page));
    }

    @Test
    public void newsCardOpensTheArticleAndShareSendsItsUrl() throws Exception {
        // A bare activity hosts the adapter, so the card's click starts WebViewActivity from it
        // and the started Intent can be taken from its shadow.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Article article = new Article();
        article.setTitle("季度总结");
        article.setUrl(mHost.server.httpUrl() + "/news/1.html");
        // With a single article, position 0 inflates that article's card; the FrameLayout only
        // gives the inflation a parent.
        View card = new NewsMessageAdapter(chat, Collections.singletonList(article), new NewsMessage("n1"), null)
                .getView(0, null, new FrameLayout(chat));
        card.findViewById(R.id.read_details_text).performClick();

        // The card's Intent is opened as it is, so this checks that the card passes the article
        // URL through to the page actually loaded.
        WebViewActivity web = Web.open(shadowOf(chat).getNextStartedActivity());
        assertEquals(article.getUrl(), shadowOf(Web.view(web)).getLastLoadedUrl());
        web.findViewById(R.id.tab_right_btn).performClick();
        // The top-right button shows a popup menu, and its share entry is looked up in the latest
        // popup's content view.
        shadowOf(mHost.app).getLatestPopupWindow().getContentView().findViewById(R.id.photo_menu_share).performClick();

        // The started activity is a chooser that wraps the share Intent in EXTRA_INTENT, so the
        // ACTION_SEND Intent is unwrapped before it is checked.
        Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(article.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageGetsThePickedDate() throws Exception {
        WebViewActivity web = open("/apps/leave.html");
        Web.call(web, JsFunction.OPEN_DATE, "{\"type\":\"date\",\"format\":\"yyyy-MM-dd\",\"default\":\"2026-03-08\"}");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom panel holds a wrapper whose first child is the DatePicker; this cast
        // path depends on that layout.
        ViewGroup shown = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((DatePicker) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)).updateDate(2026, 2, 20);
        // updateDate takes a zero-based month, so month 2 with day 20, formatted by yyyy-MM-dd,
        // comes back as month 03 and day 20.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work that evaluates the callback JavaScript; without it, answer would
        // still see the earlier script.
        Web.idle();
        assertEquals("2026-03-20", Web.answer(web));

        // a page that names no type gets date and time
        Web.call(web, JsFunction.OPEN_DATE, "{\"format\":\"yyyy-MM-dd HH:mm\",\"default\":\"2026-03-08 09:30\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Web.idle();
        // Pressing OK without a change returns the default in the page's own format, including the
        // time part.
        assertEquals("2026-03-08 09:30", Web.answer(web));
    }

    @Test
    public void pageGetsTheDeviceLocation() throws Exception {
        LocationManager lm = (LocationManager) mHost.app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS on the shadow LocationManager so that a fix simulated on that provider can
        // be delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final WebViewActivity web = open("/apps/checkin.html");
        // The request is sent before any fix exists; the answer can only appear after
        // simulateLocation.
        Web.call(web, JsFunction.GET_LOCATION, "{}");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The fix may reach the page later than one looper pass, so Ui.until polls until a
        // callback answer exists.
        Ui.until("location answer", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Web.answer(web) != null;
            }
        });
        // The answer is itself JSON text for an array; its first object carries the coordinates as
        // strings, e.g. longitude "113.26".
        JSONObject where = new JSONArray(Web.answer(web)).getJSONObject(0);
        assertEquals("113.26", where.getString("longitude"));
        assertEquals("23.13", where.getString("latitude"));
    }

    @Test
    public void fileInputGetsThePhotoFromTheAlbumOrTheCamera() throws Exception {
        WebViewActivity web = open("/apps/expense.html");
        WebView view = Web.view(web);
        // A one-slot array lets the anonymous callback store the Uri[] it receives; handed[0][0]
        // is the first Uri handed to the page.
        final Uri[][] handed = new Uri[1][];
        ValueCallback<Uri[]> input = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                handed[0] = value;
            }
        };

        // album
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, input, null);
        // Calling onShowFileChooser with null params starts a chooser for a result, and its Intent
        // is taken here so it can be answered.
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result whose data carries a content URI is the album case, and that URI goes to the
        // callback.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, handed[0][0]);

        // camera: the photo is written where the camera was told, the answer has no data
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, input, null);
        chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        // The camera Intent is the first of the chooser's initial intents, and its EXTRA_OUTPUT is
        // where the photo is to be written.
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri photo = ((Intent) offered[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With no result data, the callback receives the EXTRA_OUTPUT URI that was offered to the
        // camera.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo, handed[0][0]);

        // the page's own album call gets the picked photo as its answer
        Web.call(web, JsFunction.OPEN_ALBUM, "{}");
        // OPEN_ALBUM also goes through an activity result, but its answer reaches the page's
        // callback as a string and not through a ValueCallback.
        chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), Web.answer(web));
    }
}
