/*
 * Checks UniversalSearcher's dial-pad search and message search against a user database created
 * directly, without logging in. fillUserDb creates the database and inserts three organisation
 * contacts and one phone contact. Each organisation contact is a contacts row plus a vcard row
 * carrying the name keys and a work number, and the phone contact is a local-contact row. search()
 * runs the searcher with an ICoreService proxy that answers every call with null, then waits for
 * onQueryComplete. The database file is deleted after each test.
 */
package com.renlelia.qixin.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.ChineseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The dial-pad search over organisation contacts and phone contacts, and the message search. */
@RunWith(RobolectricTestRunner.class)
public class UniversalSearcherTest {
    /**
     * The user database name; the file on disk gets the suffix "_dyqx.db", which teardown appends
     * when deleting it.
     */
    private static final String DB = "alice_example.com";
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void fillUserDb() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        UserDataProvider.createUserDB(mContext, DB, "client-key");
        addOrgContact("zhangsan@example.com", "张三", "13800000001");
        addOrgContact("zhangwei@example.com", "张伟", "13800000002");
        addOrgContact("lisi@example.com", "李四", "13800000003");
        ContentValues local = names("张敏");
        // Local contacts use a numeric jid string, which keeps them apart from the organisation
        // JIDs.
        local.put("jid", "17");
        local.put("phonenum", "13900000001");
        mResolver.insert(UserDataMeta.LocalContactTable.CONTENT_URI, local);
    }

    @After
    public void deleteUserDb() {
        UserDataProvider.deleteDatabase(mContext, DB + "_dyqx.db");
    }

    /**
     * Computes full pinyin, pinyin initials and the T9 key with the app's own helpers, so the
     * stored keys match what the searcher compares against.
     */
    private ContentValues names(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pinyin", ChineseHelper.hanziToPinyin(name));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(name));
        values.put("t9key", LocalContactHelper.makeT9Key(name));
        return values;
    }

    private void addOrgContact(String jid, String name, String cell) {
        ContentValues contact = new ContentValues();
        contact.put("jid", jid);
        contact.put("name", name);
        mResolver.insert(UserDataMeta.ContactsTable.CONTENT_URI, contact);
        // The vcard row stores the name as nickname and the number as workCell, the number a
        // dial-pad hit returns.
        ContentValues vcard = names(name);
        vcard.remove("name");
        vcard.put("nickname", name);
        vcard.put("jid", jid);
        vcard.put("workCell", cell);
        mResolver.insert(UserDataMeta.VcardsTable.CONTENT_URI, vcard);
    }

    private List<SearchUpshot> dialPadSearch(String keywords) throws InterruptedException {
        return search(UniversalSearcher.TOKEN_DIALPAD_QUERY, keywords);
    }

    @SuppressWarnings("unchecked")
    private List<SearchUpshot> search(int token, String keywords) throws InterruptedException {
        final List<List<SearchUpshot>> results = new ArrayList<List<SearchUpshot>>();
        // A dynamic proxy stands in for the service; every method returns null, so the searcher
        // works only from the database.
        ICoreService coreService = (ICoreService) Proxy.newProxyInstance(ICoreService.class.getClassLoader(),
                new Class<?>[] { ICoreService.class }, (proxy, method, args) -> null);
        UniversalSearcher searcher = new UniversalSearcher(mContext, mResolver, coreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                results.add((List<SearchUpshot>) result);
            }
        };
        searcher.startQuery(token, keywords);
        // Waits up to 500 rounds of 10 ms, about 5 seconds, idling the main looper so the
        // completion callback runs. If no result arrives, results.get(0) throws.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    /**
     * Joins each hit's name and upshot type with spaces, so an order such as "张三1 张伟1 张敏2" can be
     * checked in one comparison; in this data, type 1 marks organisation contacts and 2 the local
     * contact.
     */
    private static String order(List<SearchUpshot> upshots) {
        StringBuilder sb = new StringBuilder();
        for (SearchUpshot upshot : upshots) {
            sb.append(upshot.getName()).append(upshot.getUpshotType()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void findsByNamePinyinInitialsAndDigitsInScoreOrder() throws Exception {
        // "张" is a prefix of three names; the closer the rest of the name, the earlier
        assertEquals("张三1 张伟1 张敏2", order(dialPadSearch("张")));

        List<SearchUpshot> initials = dialPadSearch("zs");
        assertEquals("张三1", order(initials));
        assertEquals("13800000001", initials.get(0).getUpshotString()); // the number the dial pad calls
        // An exact match on the initials "zs" scores 0.
        assertEquals(0f, initials.get(0).getMatchValue(), 0f);

        // 9-4 on the dial pad spells "zh": zhangmin, zhangsan, zhangwei by the keys that follow
        List<SearchUpshot> digits = dialPadSearch("94");
        assertEquals("张敏2 张三1 张伟1", order(digits));
        // The first digit hit is the local contact, so the returned number is its phonenum.
        assertEquals("13900000001", digits.get(0).getUpshotString());

        // Empty keywords return an empty list rather than every contact.
        assertTrue(dialPadSearch("").isEmpty());
    }

    @Test
    public void messageSearchFindsAWordLateInALongMessage() throws Exception {
        ContentValues msg = new ContentValues();
        msg.put("participant", "lisi@example.com");
        msg.put("packetid", "pkt-7");
        // The keyword sits near the end of a long body, after a semicolon, so the search must
        // match past the start of the text.
        msg.put("body", "See you then;The quarterly planning meeting has been moved to Friday");
        msg.put("timestamp", "2026-03-20 10:00:00");
        mResolver.insert(UserDataMeta.MessagesTable.CONTENT_URI, msg);

        List<SearchUpshot> found = search(UniversalSearcher.TOKEN_MESSAGE_QUERY, "Friday");
        assertEquals(1, found.size());
        // A hit carries the packet id of the stored message, which identifies the message.
        assertEquals("pkt-7", found.get(0).getMessageId());
    }
}
