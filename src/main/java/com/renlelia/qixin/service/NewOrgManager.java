/*
 * Keeps the organisation tables in step with the server. At login, updateOrg asks over XMPP for a
 * download URL, sending the highest stored version. It downloads the file to the cache and parses
 * it into mParsed. DataBaseSync then rewrites the tables in one transaction and requests full
 * cards for members whose version changed. parseJsonFile must succeed before DataBaseSync, which
 * otherwise does nothing. Pushes arrive through the packet listener that listen registers and go
 * to handleEvent, which edits the tenement's or member's rows and calls the registered listeners.
 */
package com.renlelia.qixin.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.OrgUrlQuery;
import com.renlelia.qixin.pktextension.ServerEvent;
import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.Utils;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The organisation: the server names a JSON file newer than the stored version; it is downloaded,
 * parsed and written into the tables tenements, department, contactvsgroup, positions, metas,
 * tenementexts, contactexts, contacts and vcards (the members' names and numbers; their full cards
 * are then fetched where their version changed). The file:
 * <pre>
 * {"version":"3","tenements":[{"tid","name","shortName","superAdmin","admins","userCount","createDate","sipCode",
 *   "icon","voiceGatewayEnabled","departments":[{"id","name","parentId","sortNum","count"}],
 *   "extAttrs":[{"id","dn","category"}],"metas":[{"id","dn","category","showMode","jid"}],
 *   "members":[{"jid","name","sex","status","workCell","sip","email","vcardVersion","department","sortNum",
 *     "position","jobNumber","telephone","extPhone","workEmail","ext":{extId:value}}]}]}
 * </pre>
 * Org pushes ({@code <jeEvent xmlns="http://ejiahe.com/eim/org">}) go to the NewOrgListeners.
 */
public class NewOrgManager implements INewOrgManager {

    private static final String TAG = NewOrgManager.class.getSimpleName();
    /**
     * Milliseconds the URL query waits for the server's answer before requireOrgDownLoadUrl gives
     * up and returns null.
     */
    private static final long TIMEOUT = 10000;
    /** The file type the screens ask for: the JSON organisation file. */
    public static final int FILE_TYPE_JSON = 2;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    private final VcardManager mVcardManager;
    private final ContactManager mContactManager;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over them
     * to send a notice.
     */
    private final List<NewOrgListener> mListeners = new CopyOnWriteArrayList<NewOrgListener>();
    /**
     * The parsed file waiting to be stored. parseJsonFile sets it, and DataBaseSync reads it and
     * clears it after a successful store; it is kept when storing fails.
     */
    private JSONObject mParsed;

    private final PacketListener mEventListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The filter set in listen lets through only packets that carry this extension, so the
            // lookup finds it.
            handleEvent((ServerEvent) packet.getExtension(ServerEvent.ELEMENT, ServerEvent.NS_ORG));
        }
    };

    public NewOrgManager(Context context, XmppConnection xmppConnection, VcardManager vcardManager,
            ContactManager contactManager) {
        mContext = context;
        mXmppConnection = xmppConnection;
        mVcardManager = vcardManager;
        mContactManager = contactManager;
        // The instanceof check in requireOrgDownLoadUrl and the ServerEvent cast in mEventListener
        // both depend on these two parsers being registered.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(OrgUrlQuery.ELEMENT, OrgUrlQuery.NAMESPACE, new OrgUrlQuery.Provider());
        pm.addExtensionProvider(ServerEvent.ELEMENT, ServerEvent.NS_ORG, new ServerEvent.Provider(ServerEvent.NS_ORG));
    }

    public void listen(XMPPConnection connection) {
        // Listening is per connection: pushes reach handleEvent only from the connection passed
        // here.
        connection.addPacketListener(mEventListener, new PacketExtensionFilter(ServerEvent.ELEMENT, ServerEvent.NS_ORG));
    }

    @Override
    public void addNewOrgListener(NewOrgListener listener) throws RemoteException {
        // Null and already-registered listeners are ignored, so each listener is told of an event
        // once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeNewOrgListener(NewOrgListener listener) throws RemoteException {
        mListeners.remove(listener);
    }

    /**
     * What the login does: the newer organisation downloaded and stored; true also when the stored
     * one is current.
     */
    public boolean updateOrg() {
        try {
            // Outcomes: a null or empty URL (not logged in, or no answer) gives false; the
            // no-newer-version marker gives true without downloading; any other URL must download,
            // parse and store.
            String url = requireOrgDownLoadUrl(null, FILE_TYPE_JSON);
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (NO_AVAILABLE_VERSION.equals(url)) {
                return true;
            }
            String path = downloadOrgFile(url);
            if (path == null || !parseJsonFile(path)) {
                return false;
            }
            // DataBaseSync throws RemoteException when storing fails, and the catch below turns
            // that into false.
            DataBaseSync();
            return true;
        } catch (RemoteException e) {
            JeLog.stackTrace(TAG, e);
            return false;
        }
    }

    /** The version of the stored organisation ("" if none). */
    private String localVersion() {
        // Department rows carry the version of the file they came from. The first row in
        // descending order supplies the version sent to the server; the result is "" when there
        // are no rows or the value is null.
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.DepartmentTable.CONTENT_URI,
                new String[] { "version" }, null, null, "version desc");
        String version = "";
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                version = cursor.getString(0);
            }
            cursor.close();
        }
        return version;
    }

    @Override
    public String requireOrgDownLoadUrl(String tid, int type) throws RemoteException {
        XMPPConnection connection = mXmppConnection.getConnection();
        // No query is sent without an authenticated connection; the null return makes updateOrg
        // report failure.
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        // updateOrg passes a null tid. The stored version lets the server decide whether a newer
        // file exists, and the call blocks for up to TIMEOUT.
        IQ answer = Utils.syncSendIQ(connection, new OrgUrlQuery(tid, type, localVersion()), IQ.Type.GET, TIMEOUT);
        if (!(answer instanceof OrgUrlQuery)) {
            JeLog.w(TAG, "no answer to the org url query");
            return null;
        }
        String url = ((OrgUrlQuery) answer).getUrl();
        // An answer with no URL means the stored organisation is current. It is reported with the
        // NO_AVAILABLE_VERSION marker, which callers must test before using the value as a URL.
        return TextUtils.isEmpty(url) ? NO_AVAILABLE_VERSION : url;
    }

    @Override
    public String downloadOrgFile(String url) throws RemoteException {
        // Every download writes to the same cache file, so a returned path holds that download
        // only until the next one.
        File dir = new File(mContext.getCacheDir(), "org");
        File file = new File(dir, "org.json");
        try {
            dir.mkdirs();
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(20000);
            // Any status other than 200 returns null without writing anything to the file.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JeLog.w(TAG, "org download: HTTP " + http.getResponseCode());
                return null;
            }
            InputStream in = http.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    Utils.copyStream(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, including a malformed URL or a timeout, is logged and gives null.
            JeLog.e(TAG, "org download failed: " + e);
            return null;
        }
    }

    @Override
    public boolean parseJsonFile(String path) throws RemoteException {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                Utils.copyStream(in, bytes);
            } finally {
                in.close();
            }
            // The whole file is read into memory and decoded as UTF-8 before parsing.
            JSONObject org = new JSONObject(bytes.toString("UTF-8"));
            // A file with no version or no tenements array is refused, and mParsed keeps whatever
            // it held before.
            if (TextUtils.isEmpty(org.optString("version")) || org.optJSONArray("tenements") == null) {
                return false;
            }
            mParsed = org;
            return true;
        } catch (Exception e) {
            JeLog.e(TAG, "not an org file: " + path + " " + e);
            return false;
        }
    }

    @Override
    public void DataBaseSync() throws RemoteException {
        JSONObject org = mParsed;
        // Without an earlier successful parseJsonFile there is nothing to store, and the call
        // returns without telling anyone.
        if (org == null) {
            return;
        }
        String version = org.optString("version");
        JeMap changedVcards = new JeMap();
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        // The deletions and inserts share one transaction, so if any step throws, the old tables
        // are left as they were.
        db.beginTransaction();
        try {
            // The vcards table is not cleared: cards keep the versions and fields fetched earlier,
            // and writeMember updates their rows in place.
            for (String table : new String[] { "tenements", "department", "contactvsgroup", "positions", "metas",
                    "tenementexts", "contactexts", "contacts" }) {
                db.delete(table, null, null);
            }
            // Shared across all tenements, so a person in several tenements gets one contacts row
            // and one vcards update, taken from the first tenement that lists them.
            Set<String> people = new HashSet<String>();
            JSONArray tenements = org.getJSONArray("tenements");
            for (int i = 0; i < tenements.length(); i++) {
                writeTenement(db, tenements.getJSONObject(i), version, people, changedVcards);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JeLog.e(TAG, "org not stored: " + e);
            // endTransaction in the finally block runs without setTransactionSuccessful, so the
            // tables keep their old contents; mParsed is not cleared on this path.
            throw new RemoteException();
        } finally {
            db.endTransaction();
        }
        // Observers are notified only after the transaction has been committed.
        for (Uri uri : new Uri[] { UserDataMeta.TenementsTable.CONTENT_URI, UserDataMeta.DepartmentTable.CONTENT_URI,
                UserDataMeta.ContactVsGroupsTable.CONTENT_URI, UserDataMeta.PositionTable.CONTENT_URI,
                UserDataMeta.MetaTable.CONTENT_URI, UserDataMeta.TenementExtTable.CONTENT_URI,
                UserDataMeta.ContactExtTable.CONTENT_URI, UserDataMeta.ContactsTable.CONTENT_URI,
                UserDataMeta.VcardsTable.CONTENT_URI }) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        mParsed = null;
        if (!changedVcards.isEmpty()) {
            // Requests the full cards of members whose version changed; each entry's value is the
            // local version the server compares against.
            mVcardManager.fetch(changedVcards, false);
        }
        // Listeners are called after the tables are committed and the card request has been made.
        for (NewOrgListener listener : mListeners) {
            listener.onOrgUpdated();
        }
    }

    private void writeTenement(SQLiteDatabase db, JSONObject t, String version, Set<String> people, JeMap changedVcards)
            throws Exception {
        String tid = t.getString("tid");
        String tenementName = t.optString("name");
        ContentValues values = new ContentValues();
        values.put("tid", tid);
        values.put("name", tenementName);
        values.put("shortname", t.optString("shortName"));
        values.put("superadmin", t.optString("superAdmin"));
        values.put("admin", t.optString("admins"));
        values.put("usercount", t.optInt("userCount"));
        values.put("createdate", t.optString("createDate"));
        values.put("sipcode", t.optString("sipCode"));
        values.put("icon", t.optString("icon"));
        // A full rewrite clears the flag that pushes set through setHasNewer.
        values.put("has_newer", 0);
        values.put("voice_gateway_enabled", t.optBoolean("voiceGatewayEnabled") ? 1 : 0);
        db.insert("tenements", null, values);

        JSONArray departments = t.optJSONArray("departments");
        // Maps department id to name within this tenement only. writeMember looks up each member's
        // department here for orgunit, so departments must be read before members.
        JSONObject departmentNames = new JSONObject();
        for (int i = 0; departments != null && i < departments.length(); i++) {
            JSONObject d = departments.getJSONObject(i);
            departmentNames.put(d.getString("id"), d.optString("name"));
            values = new ContentValues();
            values.put("tid", tid);
            values.put("id", d.getString("id"));
            values.put("name", d.optString("name"));
            values.put("parentID", d.optString("parentId"));
            values.put("count", d.optInt("count"));
            values.put("sortnum", d.optInt("sortNum"));
            values.put("version", version);
            db.insert("department", null, values);
        }
        JSONArray extAttrs = t.optJSONArray("extAttrs");
        for (int i = 0; extAttrs != null && i < extAttrs.length(); i++) {
            JSONObject e = extAttrs.getJSONObject(i);
            values = new ContentValues();
            values.put("tid", tid);
            values.put("extid", e.getString("id"));
            values.put("dn", e.optString("dn"));
            values.put("category", e.optString("category", "normal"));
            db.insert("tenementexts", null, values);
        }
        JSONArray metas = t.optJSONArray("metas");
        for (int i = 0; metas != null && i < metas.length(); i++) {
            JSONObject m = metas.getJSONObject(i);
            values = new ContentValues();
            values.put("tid", tid);
            values.put("id", m.getString("id"));
            values.put("jid", m.optString("jid"));
            values.put("dn", m.optString("dn"));
            values.put("category", m.optString("category"));
            values.put("showmode", m.optString("showMode", "show"));
            db.insert("metas", null, values);
        }
        JSONArray members = t.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            writeMember(db, tid, tenementName, members.getJSONObject(i), departmentNames, people, changedVcards);
        }
    }

    private void writeMember(SQLiteDatabase db, String tid, String tenementName, JSONObject m, JSONObject departmentNames,
            Set<String> people, JeMap changedVcards) throws Exception {
        String jid = m.getString("jid");
        String name = m.optString("name");
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("gid", m.optString("department"));
        values.put("sortnum", m.optInt("sortNum"));
        // The contactvsgroup, positions and contactexts rows are written for every tenement the
        // member appears in, before the duplicate check below.
        db.insert("contactvsgroup", null, values);

        values = new ContentValues();
        values.put("jid", jid);
        values.put("tid", tid);
        values.put("org", tenementName);
        // A department id that is not in departmentNames gives an empty orgunit.
        values.put("orgunit", departmentNames.optString(m.optString("department")));
        values.put("position", m.optString("position"));
        values.put("jobnumber", m.optString("jobNumber"));
        values.put("telephone", m.optString("telephone"));
        values.put("extphone", m.optString("extPhone"));
        values.put("workemail", m.optString("workEmail"));
        values.put("status", m.optString("status"));
        db.insert("positions", null, values);

        JSONObject ext = m.optJSONObject("ext");
        for (Iterator<String> it = ext == null ? null : ext.keys(); it != null && it.hasNext();) {
            String extId = it.next();
            values = new ContentValues();
            values.put("jid", jid);
            values.put("tid", tid);
            values.put("extid", extId);
            values.put("value", ext.optString(extId));
            db.insert("contactexts", null, values);
        }
        // A jid already written for an earlier tenement stops here, so its contacts and vcards
        // rows are written only once.
        if (!people.add(jid)) {
            return;
        }
        values = new ContentValues();
        values.put("jid", jid);
        values.put("name", name);
        values.put("sex", m.optString("sex"));
        values.put("pinyin", ChineseHelper.hanziToPinyin(name));
        // Stored as 1 only for "dimission", and as 0 for any other value, including a missing
        // status.
        values.put("status", "dimission".equals(m.optString("status")) ? 1 : 0);
        db.insert("contacts", null, values);

        // the member's name and numbers at once (for search); the whole card comes with getVcards
        values = new ContentValues();
        values.put("nickname", name);
        values.put("pinyin", ChineseHelper.hanziToPinyin(name));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(name));
        values.put("t9key", LocalContactHelper.makeT9Key(name));
        values.put("workCell", m.optString("workCell"));
        values.put("workPager", m.optString("sip"));
        values.put("companyEmail", m.optString("email"));
        String localVersion = null;
        // The local card version is read before the row changes; the update below leaves the
        // version column as it is, since values holds no version.
        Cursor cursor = db.rawQuery("select version from vcards where jid=?", new String[] { jid });
        boolean exists = cursor.moveToFirst();
        if (exists) {
            localVersion = cursor.getString(0);
        }
        cursor.close();
        if (exists) {
            db.update("vcards", values, "jid=?", new String[] { jid });
        } else {
            // jid is added only for an insert, because the update's where clause already selects
            // the row.
            values.put("jid", jid);
            db.insert("vcards", null, values);
        }
        String serverVersion = m.optString("vcardVersion");
        // Example: a local "4" and a server "5" give the entry (jid, "4"); no local row gives
        // (jid, "0"); equal versions, or no server version, give no entry.
        if (!TextUtils.isEmpty(serverVersion) && !serverVersion.equals(localVersion)) {
            changedVcards.put(jid, localVersion == null ? "0" : localVersion);
        }
    }

    /** Removes jid's rows of tenement tid (all the tenement's rows if jid is null). */
    private void removeRows(String tid, String jid) {
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        // All deletes share one transaction and are committed only if every one succeeds.
        db.beginTransaction();
        try {
            if (jid == null) {
                for (String table : new String[] { "positions", "metas", "contactexts", "tenementexts", "tenements" }) {
                    db.delete(table, "tid=?", new String[] { tid });
                }
                // The tenement's contactvsgroup rows are found through the department table, so
                // they must be deleted before its departments.
                db.delete("contactvsgroup", "gid in (select id from department where tid=?)", new String[] { tid });
                db.delete("department", "tid=?", new String[] { tid });
            } else {
                db.delete("positions", "tid=? and jid=?", new String[] { tid, jid });
                db.delete("contactexts", "tid=? and jid=?", new String[] { tid, jid });
                db.delete("contactvsgroup", "jid=? and gid in (select id from department where tid=?)",
                        new String[] { jid, tid });
            }
            // In both cases, contacts left in no group are dropped; a person still in another
            // tenement keeps their row.
            db.delete("contacts", "jid not in (select jid from contactvsgroup)", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the commit.
        mContext.getContentResolver().notifyChange(UserDataMeta.TenementsTable.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(UserDataMeta.ContactsTable.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(UserDataMeta.PositionTable.CONTENT_URI, null);
    }

    private void setHasNewer(String tid) {
        // Sets has_newer to 1 for tenement tid; the next DataBaseSync rewrite sets it back to 0.
        ContentValues values = new ContentValues();
        values.put("has_newer", 1);
        mContext.getContentResolver().update(UserDataMeta.TenementsTable.CONTENT_URI, values, "tid=?",
                new String[] { tid });
    }

    /** An org push: the database follows it, then the listeners are told. */
    void handleEvent(ServerEvent event) {
        String type = event.getType();
        // Every event type reads tid; the other fields read depend on the type.
        String tid = event.get("tid");
        try {
            // The current user's bare jid, compared below with the member being removed.
            String me = mXmppConnection.getBareXmppUser();
            if ("acceptInvite".equals(type)) {
                setHasNewer(tid);
                for (NewOrgListener listener : mListeners) {
                    listener.onAcceptOrgInviteSuccess(event.get("jid"), event.get("adminId"), tid);
                }
            } else if ("removeUser".equals(type)) {
                String jid = event.get("jid");
                // Rows are removed before the listeners run, so listeners that read the database
                // no longer find the member in that tenement.
                removeRows(tid, jid);
                for (NewOrgListener listener : mListeners) {
                    listener.onReceiveOrgRemove(jid, tid, event.get("tenementName"), event.get("adminId"),
                            event.get("adminName"));
                }
                // The user-removed notice fires only when the removed member is the current user
                // and the helper's count for that jid is zero or less.
                if (jid.equals(me) && ContactVsGroupHelper.getHelperInstance(mContext).getCountByJid(me) <= 0) {
                    mContactManager.fireRemoveUser(tid, event.get("tenementName"), event.get("adminName"));
                }
            } else if ("createTenement".equals(type)) {
                for (NewOrgListener listener : mListeners) {
                    listener.onMsgCreateTenement(event.get("id"), event.get("operator"), event.get("from"));
                }
            } else if ("asAdmin".equals(type)) {
                for (NewOrgListener listener : mListeners) {
                    listener.onAsAdmin(tid);
                }
            } else if ("loseAdmin".equals(type)) {
                for (NewOrgListener listener : mListeners) {
                    listener.onLoseAdmin(tid);
                }
            } else if ("updateTenement".equals(type)) {
                setHasNewer(tid);
                for (NewOrgListener listener : mListeners) {
                    listener.onUpdateTenement(tid);
                }
            } else if ("deleteTenement".equals(type)) {
                // Listeners are called while the tenement's rows still exist; the rows are removed
                // afterwards.
                for (NewOrgListener listener : mListeners) {
                    listener.onDeleteTenement(tid);
                }
                removeRows(tid, null);
            } else {
                // Unknown types change no rows and notify no listeners.
                JeLog.w(TAG, "unknown org event " + type);
            }
        } catch (RemoteException e) {
            // A RemoteException from a listener stops the rest of the listeners for this event and
            // is only logged.
            JeLog.stackTrace(TAG, e);
        }
    }
}
