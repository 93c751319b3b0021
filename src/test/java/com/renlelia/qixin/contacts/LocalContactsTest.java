/*
 * Seeds a phone book provider and lets MainActivity import it into the localContact table and
 * upload it to the server as zhangsan's private contacts, then checks both copies. setUp fills
 * PhoneBook.ROWS and registers the provider under the contacts authority before the host starts,
 * so the import sees these rows. rows() flattens the local table into one string ordered by _id,
 * so a single assertion covers every column.
 */
package com.renlelia.qixin.contacts;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.LocalContactManager;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.PhoneBook;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import stubserver.contacts.ContactsModule;

/** The phone book imported into table localContact by MainActivity's LoadLocalContactsTask. */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsTest {

    private CoreHost mHost;

    @Before
    public void setUp() throws Exception {
        // ROWS is static and outlives a test, so it is emptied before the two rows are added.
        PhoneBook.ROWS.clear();
        PhoneBook.ROWS.add(new String[] { "1", "王小明", "138 0013 9000", "2" });
        PhoneBook.ROWS.add(new String[] { "2", "Alice", "+86-139-0000-0001", "1" });
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        mHost = CoreHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private String rows() {
        Cursor cursor = mHost.app.getContentResolver().query(UserDataMeta.LocalContactTable.CONTENT_URI,
                new String[] { "_id", "name", "phonenum", "t9key" }, null, null, "_id");
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            sb.append(cursor.getString(0)).append(':').append(cursor.getString(1)).append(':')
                    .append(cursor.getString(2)).append(':').append(cursor.getString(3)).append(' ');
        }
        cursor.close();
        return sb.toString().trim();
    }

    @Test
    public void phoneBookIsImportedAndSentAsPrivateContacts() throws Exception {
        // the main screen runs LoadLocalContactsTask once bound to CoreService
        Ui.main(mHost, "zhangsan", "Zhang2024a");
        final LocalContactManager local = (LocalContactManager) mHost.bind().getLocalContactManager();
        Ui.until("phone book imported", 20, () -> local.getLocalContacts().size() == 2
                && ContactsModule.of(mHost.server).privateContacts("zhangsan").size() == 2);
        // Numbers lose their spaces and dashes, so +86-139-0000-0001 becomes +8613900000001. t9key
        // holds keypad digits: Alice is a2 l5 i4 c2 e3, giving 25423. 王小明 gives the digits of
        // wang, xiao and ming, 9264 9426 6464, then after the semicolon those of the initials w, x
        // and m, 996.
        assertEquals("1:王小明:13800139000:926494266464;996 2:Alice:+8613900000001:25423;25423", rows());
        assertEquals(new HashSet<String>(Arrays.asList("王小明", "Alice")),
                ContactsModule.of(mHost.server).privateContacts("zhangsan"));

        // a changed phone book is imported again the next time the main screen comes up
        PhoneBook.ROWS.add(new String[] { "3", "赵敏", "13700000000", "1" });
        // Building MainActivity again starts another import, which picks up the third row.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.until("new contact imported", 20, () -> local.getLocalContacts().size() == 3
                && ContactsModule.of(mHost.server).privateContacts("zhangsan").size() == 3);
        // Splitting on spaces counts rows because rows() puts one space between rows and no column
        // in this data holds a space.
        assertEquals(3, rows().split(" ").length);
    }
}
