/*
 * Exercises the organisation data that login downloads for zhangsan: tenements, departments,
 * contacts and positions in the provider tables, plus name and dial-pad search over them. Two
 * tests make the server push changes, one removing a member from tenement t2 and one changing
 * zhangsan's account status. They catch the resulting callbacks on listeners registered through
 * the core service. The callbacks arrive off the test thread, so each listener feeds a
 * BlockingQueue that the test polls with a 10 second limit.
 */
package com.renlelia.qixin.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.contacts.ContactsModule;

/** The organisation downloaded at login, searched, and changed by a push. */
@RunWith(RobolectricTestRunner.class)
public class OrgTest {

    private CoreHost mHost;
    private ICoreService mCore;

    @Before
    public void setUp() throws Exception {
        mHost = CoreHost.start();
        mHost.findServer();
        mCore = mHost.bind();
        // The first test reads the tables straight after setUp, so it relies on this login having
        // already filled them.
        mHost.login(mCore, "zhangsan", "Zhang2024a");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Counts the rows of uri that match selection once, without waiting, and closes the cursor
     * before returning.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        Cursor cursor = mHost.app.getContentResolver().query(uri, null, selection, args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * UniversalSearcher hands its result to onQueryComplete, which the override collects. The loop
     * idles the main looper every 10 ms for up to 500 rounds, about 5 s, so queued callbacks can
     * run. If nothing arrives, results.get(0) throws IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    private List<SearchUpshot> search(int token, String keywords) throws Exception {
        final List<List<SearchUpshot>> results = new ArrayList<List<SearchUpshot>>();
        UniversalSearcher searcher = new UniversalSearcher(mHost.app, mHost.app.getContentResolver(), mCore) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                results.add((List<SearchUpshot>) result);
            }
        };
        searcher.startQuery(token, keywords);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void loginDownloadsTheOrganisationAndSearchFindsAColleague() throws Exception {
        assertEquals("广州示例信息技术有限公司", TenementHelper.getHelperInstance(mHost.app).getTenementNameByTid("t1"));
        assertEquals(2, TenementHelper.getHelperInstance(mHost.app).getTenementIds().size());
        assertEquals(4, count(UserDataMeta.DepartmentTable.CONTENT_URI, null));
        assertEquals(3, count(UserDataMeta.ContactsTable.CONTENT_URI, null));
        assertEquals(2, ContactVsGroupHelper.getHelperInstance(mHost.app).getCountByJid("zhangsan@127.0.0.1"));
        assertEquals("研发部", PositionHelper.getHelperInstance(mHost.app).getOneDepartmentByJid("lisi@127.0.0.1"));

        List<SearchUpshot> byName = search(UniversalSearcher.TOKEN_CONTACT_QUERY, "李四");
        assertEquals("lisi@127.0.0.1", byName.get(0).getJid());
        // l-i-s-i on the dial pad; the dial pad's result is the number to call
        List<SearchUpshot> byDigits = search(UniversalSearcher.TOKEN_DIALPAD_QUERY, "5474");
        assertEquals("李四", byDigits.get(0).getName());
        assertEquals("13800000002", byDigits.get(0).getUpshotString());

        // nothing newer on the server now
        assertEquals(INewOrgManager.NO_AVAILABLE_VERSION, mCore.getNewOrgManager().requireOrgDownLoadUrl(null, 2));
    }

    @Test
    public void removalFromATenementReachesTheListenerAndTheDatabase() throws Exception {
        final BlockingQueue<String> removed = new LinkedBlockingQueue<String>();
        mCore.getNewOrgManager().addNewOrgListener(new NewOrgListener() {
            @Override
            public void onReceiveOrgRemove(String jid, String tid, String tenementName, String adminId, String adminName) {
                // Flattens the arguments into one string so one assertEquals checks jid, tenement
                // id, tenement name and admin name; adminId is left out.
                removed.add(jid + " " + tid + " " + tenementName + " " + adminName);
            }
        });

        // Removes wangwu from t2 on the server, acting as zhangsan, which pushes the change to the
        // logged-in client.
        ContactsModule.of(mHost.server).removeMember("t2", "wangwu", "zhangsan");

        // poll returns null after 10 s, so a missing callback fails this assertion rather than
        // blocking the test.
        assertEquals("wangwu@127.0.0.1 t2 示例行业协会 张三", removed.poll(10, TimeUnit.SECONDS));
        // The same push deletes wangwu's position row for t2 and leaves a single group link.
        assertEquals(0, count(UserDataMeta.PositionTable.CONTENT_URI, "jid=? and tid=?", "wangwu@127.0.0.1", "t2"));
        assertEquals(1, ContactVsGroupHelper.getHelperInstance(mHost.app).getCountByJid("wangwu@127.0.0.1"));
        // the organisation has a new version to download
        assertTrue(mCore.getNewOrgManager().requireOrgDownLoadUrl(null, 2).startsWith(mHost.server.httpUrl()));
    }

    @Test
    public void accountStatusChangeReachesTheUserInfoListener() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        mCore.getContactManager().addUserStatusChanged(new UserInfoListener() {
            @Override
            public void onUserStatusChanged(String oldStatus, String newStatus) {
                changes.add(oldStatus + "->" + newStatus);
            }
        });

        // Moving zhangsan from normal to dimission on the server reaches the listener as an old
        // and new status pair.
        ContactsModule.of(mHost.server).setStatus("zhangsan", "dimission");

        assertEquals("normal->dimission", changes.poll(10, TimeUnit.SECONDS));
    }
}
