/*
 * Drives screens and the upgrade download under Robolectric against the test server. setUp only
 * starts CoreHost, and tests that need a session call login() themselves; the download test runs
 * without one. Screens are built with Robolectric.buildActivity. Background work is awaited by
 * idling the main looper and sleeping in 20 ms steps for up to 20 seconds, either until the
 * activity finishes (idleUntil) or until the download handler receives an end message
 * (waitForEnd).
 */
package com.renlelia.qixin.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.DepartmentInfoActivity;
import com.renlelia.qixin.upgrade.DownloadTask;
import com.renlelia.qixin.upgrade.DownloadTaskHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Screens reached from my name card and the upgrade download, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * The JID of the logged-in user, passed as the owner of the name card.
     */
    private static final String ME = "zhangsan@127.0.0.1";

    private CoreHost mHost;
    private ICoreService mCore;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** What AccountLoginConnectActivity does: server addresses, then LoginAsyncTask with the saved account. */
    private void login() throws Exception {
        mHost.findServer();
        mCore = mHost.bind();
        // This overload asserts RESULT_SUCCESS with a 30-second limit.
        mHost.login(mCore, "zhangsan", "Zhang2024a");
    }

    /**
     * Returns without error when 20 seconds pass; the caller's isFinishing assertion catches that
     * case. Each round idles the main looper so results posted by background threads run, then
     * sleeps to let those threads progress.
     */
    private static void idleUntil(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void departmentInfoShowsTheChosenTeamOfTheCard() throws Exception {
        login();
        // setup() runs the activity through create, start and resume, so the team rows are built
        // by the time the views are read.
        DepartmentInfoActivity activity = Robolectric.buildActivity(DepartmentInfoActivity.class,
                DepartmentInfoActivity.newIntent(mHost.app, "t1", ME)).setup().get();

        assertEquals("张三", ((TextView) activity.findViewById(R.id.department_name_text)).getText().toString());
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.department_items_layout);
        List<String> values = new ArrayList<String>();
        // Collects the value text of each row so the assertions check contents regardless of row
        // order.
        for (int i = 0; i < items.getChildCount(); i++) {
            values.add(((TextView) items.getChildAt(i).findViewById(R.id.item_value)).getText().toString());
        }
        assertTrue(values.toString(), values.contains("研发部"));
        assertTrue(values.toString(), values.contains("工程师"));
        // the team hides job numbers
        assertFalse(values.toString(), values.contains("1001"));

        // a team the person is not in: no rows, the empty text
        DepartmentInfoActivity other = Robolectric.buildActivity(DepartmentInfoActivity.class,
                DepartmentInfoActivity.newIntent(mHost.app, "no-such-team", ME)).setup().get();
        // A team the user does not belong to yields no rows, and the empty text shows instead.
        assertEquals(0, ((LinearLayout) other.findViewById(R.id.department_items_layout)).getChildCount());
        assertTrue(other.findViewById(R.id.empty_text).isShown());
    }

    @Test
    public void clippedAvatarIsUploadedAndItsUrlReturned() throws Exception {
        login();
        // A 300x200 red PNG is written to the cache directory as the picture the user picked; the
        // activity gets it as a file URI string.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(mHost.app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(mHost.app, ClipImageViewActivity.class);
        intent.putExtra("image_source", Uri.fromFile(file).toString());
        intent.putExtra("upload_time", 1);
        ClipImageViewActivity activity = Robolectric.buildActivity(ClipImageViewActivity.class, intent).setup().get();
        // Lets the activity finish loading the picture before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK clips and uploads the picture; idleUntil then waits until the activity
        // finishes with its result.
        activity.findViewById(R.id.btn_ok).performClick();
        idleUntil(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String url = shadowOf(activity).getResultIntent().getStringExtra("image_url");
        assertTrue(url, url.startsWith(mHost.server.httpUrl() + "/eimfs/"));
        // The part of the URL after "/eimfs/" must be a key in the server's file map, for example
        // ".../eimfs/abc" maps to key "abc".
        assertTrue(mHost.server.files.containsKey(url.substring((mHost.server.httpUrl() + "/eimfs/").length())));
    }

    @Test
    public void newVersionIsDownloadedAndAMissingOneFails() throws Exception {
        final byte[] apk = "not really an apk".getBytes("UTF-8");
        // The server serves this byte array under /eimfs/qixin-2.0.apk; the content does not need
        // to be a real package.
        mHost.server.files.put("qixin-2.0.apk", apk);
        final List<Message> messages = new ArrayList<Message>();
        DownloadTaskHandler handler = new DownloadTaskHandler(mHost.app) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is copied with Message.obtain, because the looper recycles the
                // original once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };

        // The three nulls fill AsyncTask's varargs parameter.
        new DownloadTask(mHost.app, handler, mHost.server.httpUrl() + "/eimfs/qixin-2.0.apk", "2.0")
                .execute(null, null, null);
        Message last = waitForEnd(messages);
        assertEquals(DownloadTaskHandler.MSG_DONE, last.what);
        // On MSG_DONE, obj is the path of the downloaded file, whose bytes must equal what the
        // server holds.
        assertArrayEquals(apk, Files.readAllBytes(new File((String) last.obj).toPath()));

        // Clears the first download's messages so waitForEnd sees only the second download's end.
        messages.clear();
        new DownloadTask(mHost.app, handler, mHost.server.httpUrl() + "/eimfs/missing.apk", "2.1")
                .execute(null, null, null);
        // A file the server does not have ends the download with MSG_FAILED.
        assertEquals(DownloadTaskHandler.MSG_FAILED, waitForEnd(messages).what);
        assertFalse(messages.isEmpty());
    }

    /**
     * Returns the newest message once it is MSG_DONE or MSG_FAILED; otherwise it keeps idling
     * until 20 seconds pass and then fails with the number of messages seen.
     */
    private static Message waitForEnd(List<Message> messages) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!messages.isEmpty()) {
                Message last = messages.get(messages.size() - 1);
                if (last.what == DownloadTaskHandler.MSG_DONE || last.what == DownloadTaskHandler.MSG_FAILED) {
                    return last;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("download did not end: " + messages.size() + " messages");
    }
}
