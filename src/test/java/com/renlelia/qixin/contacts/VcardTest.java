/*
 * Tests name cards through the core service's IVcardManager with zhangsan logged in. It covers
 * reading cards from the local database, saving one's own card to the server, uploading an avatar
 * and refetching another user's card. The checks look at the manager's answer, the provider tables
 * and the server's stored card, to show that each change travelled end to end. The version test
 * edits the local row directly, so a refetch can be told apart from a cached answer.
 */
package com.renlelia.qixin.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.testing.CoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubserver.contacts.ContactsModule;

/** Name cards through IVcardManager against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VcardTest {

    private static final String ME = "zhangsan@127.0.0.1";
    private static final String LISI = "lisi@127.0.0.1";

    private CoreHost mHost;
    private ICoreService mCore;
    private IVcardManager mVcards;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        mCore = mHost.bind();
        mHost.login(mCore, "zhangsan", "Zhang2024a");
        mVcards = mCore.getVcardManager();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void myCardIsFetchedAndMyChangesReachAnotherUser() throws Exception {
        Vcard mine = mVcards.getVcardFromDB(ME);
        assertEquals("张三", mine.getNickName());
        assertEquals("13800000001", mine.getWorkCell().getPhoneNum());
        assertEquals("8001", mine.getSipAccount().getPhoneNum());
        assertEquals("1", mine.getVersion());
        assertEquals(2, mine.getTenementList().size());
        // The tenement list's order isn't relied on, so t1 is picked by its tid.
        TenementInfo t1 = mine.getTenementList().get(0).getTid().equals("t1") ? mine.getTenementList().get(0)
                : mine.getTenementList().get(1);
        assertEquals("研发部", t1.getDepartment());
        assertEquals("hide", t1.getMetaMap().get("jobNumber").getShowMode());
        assertEquals("A-301", t1.getExtAttrs().get(0).getValue());
        assertEquals("工位", t1.getExtAttrs().get(0).getDn());

        // Only nickname and signature are set on the new card. The test then finds the nickname on
        // the server and the signature in the local table.
        Vcard changed = new Vcard(ME);
        changed.setNickName("张三丰");
        changed.setSignatrue("大道至简");
        assertTrue(mVcards.saveMyVcard(changed));
        assertEquals("张三丰", ContactsModule.of(mHost.server).vcard("zhangsan").getString("nickname"));
        assertEquals("大道至简", VcardHelper.getHelperInstance(mHost.app).getSignatrueByJid(ME));

        // lisi logs in on this phone: the organisation brings zhangsan's changed card
        mHost.login(mCore, "lisi", "Lisi2024b");
        Vcard seen = mCore.getVcardManager().getVcardFromDB(ME);
        assertEquals("张三丰", seen.getNickName());
        assertEquals("大道至简", seen.getSignatrue());
    }

    @Test
    public void avatarUploadGivesAUrlThatDownloadsTheSameBytes() throws Exception {
        byte[] picture = new byte[3000];
        for (int i = 0; i < picture.length; i++) {
            // The cast to byte wraps, so i = 37 gives 259, which is stored as 3.
            picture[i] = (byte) (i * 7);
        }
        File file = new File(mHost.app.getCacheDir(), "avatar.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();

        String url = mVcards.upLoadAvatar(file.getAbsolutePath());

        assertTrue(url, url.startsWith(mHost.server.httpUrl() + "/eimfs/"));
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Copies until read returns -1 at end of stream.
        while ((n = in.read(buf)) > 0) {
            got.write(buf, 0, n);
        }
        in.close();
        assertArrayEquals(picture, got.toByteArray());
        // The upload also records the URL as the avatar in the local card and in the server's
        // card.
        assertEquals(url, mVcards.getVcardFromDB(ME).getAvatarUrl());
        assertEquals(url, ContactsModule.of(mHost.server).vcard("zhangsan").getString("avatar"));
    }

    @Test
    public void anotherUsersCardIsFetchedOnlyWhenItsVersionChanged() throws Exception {
        String version = mVcards.getVcardFromDB(LISI).getVersion();
        ContentValues local = new ContentValues();
        local.put("nickname", "旧名字");
        // Overwrites the cached nickname, so a later refetch shows up as the server's name coming
        // back.
        mHost.app.getContentResolver().update(UserDataMeta.VcardsTable.CONTENT_URI, local, "jid=?", new String[] { LISI });

        // With the server's version still matching, this call leaves the edited row alone.
        mVcards.getVcards(new JeMap(LISI, version), true);
        assertEquals("旧名字", mVcards.getVcardFromDB(LISI).getNickName());

        ContactsModule.of(mHost.server).changeVcard("lisi", "signature", "新签名");
        // After the server-side change the old version no longer matches. The card is fetched,
        // which restores the nickname and brings the new signature.
        mVcards.getVcards(new JeMap(LISI, version), false);
        assertEquals("李四", mVcards.getVcardFromDB(LISI).getNickName());
        assertEquals("新签名", mVcards.getVcardFromDB(LISI).getSignatrue());

        // subscribed above: a later change arrives by itself
        ContactsModule.of(mHost.server).changeVcard("lisi", "signature", "再改");
        // Polls every 50 ms for up to 100 rounds, about 5 s, for the pushed change.
        for (int i = 0; i < 100 && !"再改".equals(mVcards.getVcardFromDB(LISI).getSignatrue()); i++) {
            Thread.sleep(50);
        }
        assertEquals("再改", mVcards.getVcardFromDB(LISI).getSignatrue());
    }
}
