/*
 * Tests the encrypted per-user database through UserDataProvider's content URIs and the helper
 * classes, with no server involved. Each test gets a fresh database: createUserDB opens it under
 * DB with a key, and the After method deletes the file named DB plus _dyqx.db. The tests cover a
 * stored message with its session and two separate unread counters, paging through a limit query
 * parameter, and export to a plain SQLite file.
 */
package com.renlelia.qixin.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renlelia.qixin.db.SqlCipher;
import com.renlelia.qixin.providers.UserDataMeta.ContactsTable;
import com.renlelia.qixin.providers.UserDataMeta.MessagesTable;
import com.renlelia.qixin.providers.UserDataMeta.SessionsTable;
import com.renlelia.qixin.service.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The user database behind the provider URIs, as the helpers and screens use it. */
@RunWith(RobolectricTestRunner.class)
public class UserDataProviderTest {
    private static final String DB = "alice_example.com";
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void openUserDb() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // createUserDB returns whether the database opened, and every test needs it, so a failure
        // stops here.
        assertTrue(UserDataProvider.createUserDB(mContext, DB, "client-key"));
    }

    @After
    public void deleteUserDb() {
        UserDataProvider.deleteDatabase(mContext, DB + "_dyqx.db");
    }

    /**
     * Inserts n contacts in one bulkInsert, numbered from 0, so with n = 5 the names run from
     * user0 to user4.
     */
    private void bulkInsertContacts(int n) {
        ContentValues[] rows = new ContentValues[n];
        for (int i = 0; i < n; i++) {
            rows[i] = new ContentValues();
            rows[i].put("jid", "u" + i + "@example.com");
            rows[i].put("name", "user" + i);
        }
        mResolver.bulkInsert(ContactsTable.CONTENT_URI, rows);
    }

    @Test
    public void storesAMessageAndShowsItsSessionWithUnreadCount() {
        TextMessage msg = new TextMessage("pkt-1");
        msg.setParticipant("bob@example.com");
        msg.setBody("你好");
        MessageHelper.getHelperInstance(mContext).addMessage(msg);

        ContentValues session = new ContentValues();
        session.put("participant", "bob@example.com");
        session.put("participant_name", "Bob");
        session.put("lastmessage", "你好");
        // sessions.unread is set to 2, while updateUnRead below writes 1 into the separate unread
        // table, so the query can tell the two values apart.
        session.put("unread", 2);
        mResolver.insert(SessionsTable.CONTENT_URI, session);
        UnreadHelper.getHelperInstance(mContext).updateUnRead("bob@example.com", 1);

        // addMessage stored the message under its packet id and participant.
        assertTrue(MessageHelper.getHelperInstance(mContext).isMessagePacketIdExist("pkt-1"));
        Cursor c = mResolver.query(MessagesTable.CONTENT_URI, new String[] { "body" }, "participant=?",
                new String[] { "bob@example.com" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("你好", c.getString(0));
        c.close();

        // the session list reads sessions.unread and the unread table's flag through a sub-select
        c = mResolver.query(SessionsTable.CONTENT_URI, new String[] { "participant_name", "lastmessage", "unread",
                "(select unread.unread from unread where unread.participant=sessions.participant) as unread_flag" },
                null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Bob", c.getString(0));
        assertEquals("你好", c.getString(1));
        assertEquals(2, c.getInt(2));
        assertEquals(1, c.getInt(3));
        c.close();
    }

    @Test
    public void bulkInsertThenPagesWithLimit() {
        bulkInsertContacts(5);
        // limit=1,2 follows SQLite's offset,count form: it skips one row and takes two, so user1
        // and user2 come back out of user0 to user4.
        Uri page = ContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1,2").build();
        Cursor c = mResolver.query(page, new String[] { "name" }, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("user1", c.getString(0));
        c.moveToNext();
        assertEquals("user2", c.getString(0));
        c.close();
    }

    @Test
    public void plainExportHoldsTheSameRows() {
        bulkInsertContacts(3);
        File out = new File(mContext.getCacheDir(), "android-db-export.db");
        // export_decryption writes an unencrypted copy that the stock SQLiteDatabase can open
        // read-only.
        SqlCipher.export_decryption(mContext, out.getAbsolutePath());

        SQLiteDatabase plain = SQLiteDatabase.openDatabase(out.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = plain.rawQuery("select name from contacts order by _id", null);
        assertEquals(3, c.getCount());
        // The three rows were inserted as user0 to user2, so the last one by _id is user2.
        c.moveToLast();
        assertEquals("user2", c.getString(0));
        c.close();
        plain.close();
    }
}
