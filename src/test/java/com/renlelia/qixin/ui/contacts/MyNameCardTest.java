/*
 * Drives the signed-in user's own name card through Robolectric against the stub server. setUp
 * starts the Screens harness and opens MyNameCardActivity for the LISI jid, then waits until the
 * card shows its phone number; tearDown stops the harness. One test checks the shown name, the
 * copy and text-message quick actions on the number, and that profile edits reach the server's
 * vcard. The other goes from the album pick through cropping and upload, then checks that the
 * returned URL is what VcardHelper reports for the jid.
 */
package com.renlelia.qixin.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.EditMyProfileActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.messages.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.contacts.ContactsModule;

/** My name card (opened from the drawer's header with my jid), as lisi. */
@RunWith(RobolectricTestRunner.class)
public class MyNameCardTest {

    private Screens mS;
    private MyNameCardActivity mCard;

    @Before
    public void setUp() throws Exception {
        // The harness comes first because mS.host supplies the Application and the server that
        // every later step uses.
        mS = Screens.start();
        Intent intent = new Intent(mS.host.app, MyNameCardActivity.class).putExtra("jid", Screens.LISI);
        mCard = Robolectric.buildActivity(MyNameCardActivity.class, intent).setup().get();
        // The card fills in asynchronously, so every test starts only after the number is found in
        // the window, or gives up after the 15 passed to Ui.until.
        Ui.until("my card", 15, () -> Screens.find(mCard.getWindow().getDecorView(), "13800000002") != null);
    }

    @After
    public void tearDown() {
        // Stops the harness so its server and service do not carry over into the next test.
        mS.stop();
    }

    /**
     * A long press on the view showing the number opens a popup. The action is then tapped by its
     * visible text in the Application's latest popup window, so the popup must be the last one
     * opened.
     */
    private void quickAction(String number, String action) {
        Screens.find(mCard.getWindow().getDecorView(), number).performLongClick();
        Screens.tap(shadowOf(mS.host.app).getLatestPopupWindow().getContentView(), action);
    }

    @Test
    public void showsMyDataCopiesAndTextsMyNumberAndSavesMyProfile() throws Exception {
        assertTrue(Screens.find(mCard.getWindow().getDecorView(), "李四") != null);
        quickAction("13800000002", mCard.getString(R.string.copy));
        ClipboardManager clipboard = (ClipboardManager) mCard.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy action leaves exactly the bare number as the first clip item.
        assertEquals("13800000002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        quickAction("13800000002", mCard.getString(R.string.menu_msg));
        // The message action starts an activity whose data is an smsto URI built from the number,
        // e.g. smsto:13800000002.
        assertEquals("smsto:13800000002", shadowOf(mS.host.app).getNextStartedActivity().getDataString());

        mCard.findViewById(R.id.namecard_bottom_edit).performClick();
        // The bottom edit button starts the editor. Its fields are edited only once the save
        // button is enabled, which this test takes as the sign that the profile has loaded.
        final EditMyProfileActivity edit = Ui.follow(EditMyProfileActivity.class, 5);
        Ui.until("profile loaded", 10, () -> edit.findViewById(R.id.btn_save).isEnabled());
        ((EditText) edit.findViewById(R.id.input_nickname)).setText("李小四");
        ((EditText) edit.findViewById(R.id.input_signature)).setText("今天也要加油");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving is asynchronous, so the server's contacts module is polled until both the
        // nickname and the signature in the lisi vcard match.
        final ContactsModule contacts = ContactsModule.of(mS.host.server);
        Ui.until("saved on the server", 10, () -> "李小四".equals(contacts.vcard("lisi").optString("nickname"))
                && "今天也要加油".equals(contacts.vcard("lisi").optString("signature")));
    }

    @Test
    public void changedAvatarIsUploadedAndBecomesMine() throws Exception {
        // Two dialogs in a row are tapped by their text: first change_avatar, then
        // choose-from-albums in the dialog that follows.
        mCard.findViewById(R.id.avatarView).performClick();
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mCard.getString(R.string.change_avatar));
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                mCard.getString(R.string.modify_img_choose_from_albums));
        // The album choice must start an ACTION_GET_CONTENT request, and this same intent is later
        // answered as the pick result.
        Intent pick = shadowOf(mS.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 120x120 PNG is written to the cache directory so that the picked URI points at a
        // file that can be decoded.
        File picture = new File(mS.host.app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // An OK result carrying the file's URI answers the pick, which moves the card on to the
        // crop screen.
        shadowOf(mCard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        final ClipImageViewActivity clip = Ui.follow(ClipImageViewActivity.class, 5);
        clip.findViewById(R.id.btn_ok).performClick();
        // Confirming the crop uploads the image, and the crop activity finishing is the signal
        // that the upload is done.
        Ui.until("uploaded", 15, clip::isFinishing);
        String url = shadowOf(clip).getResultIntent().getStringExtra("image_url");
        // The URL must lie under the server's /eimfs/ path. The URL itself is the failure message.
        assertTrue(url, url.startsWith(mS.host.server.httpUrl() + "/eimfs/"));
        // The crop result is handed back to the card as the answer to its last started-for-result
        // request, as the framework would do.
        shadowOf(mCard).receiveResult(shadowOf(mCard).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(clip).getResultIntent());
        // After accepting the new avatar, the card sets OK as its own result.
        assertEquals(Activity.RESULT_OK, shadowOf(mCard).getResultCode());
        // what the drawer's header shows
        assertEquals(url, VcardHelper.getHelperInstance(mCard).getAvatarUrlByJid(Screens.LISI));
    }
}
