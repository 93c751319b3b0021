/*
 * Keeps the local table of name cards in step with the XMPP server. fetch sends a VcardsQuery with
 * each jid's stored version and saves only the cards the answer carries, while getVcardFromDB
 * rebuilds a card from the local tables and adds display rules and per-tenement positions. With
 * subscribe set, the jids go into mSubscribed. The packet listener that listen puts on each new
 * smack connection refetches those jids when a vcardChanged event arrives. saveMyVcard and
 * upLoadAvatar write the own card and then read it back, and every XMPP send goes through
 * connection(), which yields null unless logged in.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.pktextension.LocalVcardUpdateExtension;
import com.renlelia.qixin.pktextension.ServerEvent;
import com.renlelia.qixin.pktextension.VcardTempIQ;
import com.renlelia.qixin.pktextension.VcardsQuery;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Name cards: fetched from the server (only those whose version changed) into table vcards,
 * the own card saved on the server, the avatar uploaded to the file server. Cards asked with
 * subscribe are refetched when the server reports a change.
 */
public class VcardManager implements IVcardManager {

    private static final String TAG = VcardManager.class.getSimpleName();
    /**
     * How long Utils.syncSendIQ waits for each answer here; a call that gets none within it is
     * treated as failed.
     */
    private static final long TIMEOUT = 10000;
    /** Phone-book contacts sent per LocalVcardUpdateExtension. */
    private static final int UPLOAD_BATCH = 100;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    /**
     * Jids whose vcardChanged events lead to a refetch. It is filled only after a subscribing
     * fetch is answered and emptied on each new connection. It is a copy-on-write set because
     * smack's listener thread reads it while callers add to it.
     */
    private final Set<String> mSubscribed = new CopyOnWriteArraySet<String>();

    private final PacketListener mChangeListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The cast holds because listen registers this listener with a filter on this same
            // element and namespace.
            ServerEvent event = (ServerEvent) packet.getExtension(ServerEvent.ELEMENT, ServerEvent.NS_VCARD);
            String jid = event.get("jid");
            if ("vcardChanged".equals(event.getType()) && mSubscribed.contains(jid)) {
                Vcard vcard = VcardHelper.getHelperInstance(mContext).getVcardById(jid);
                // Sends the stored version, or "0" when no card is stored, so the answer carries
                // the card only if it changed. Subscribe is false because the jid is already
                // subscribed.
                fetch(new JeMap(jid, vcard == null ? "0" : vcard.getVersion()), false);
            }
        }
    };

    public VcardManager(Context context, XmppConnection xmppConnection) {
        mContext = context;
        mXmppConnection = xmppConnection;
        // Registers the parsers for vcard answers and change events. They must be in place before
        // any fetch or listen, since fetch accepts nothing but a VcardsQuery answer.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(VcardsQuery.ELEMENT, VcardsQuery.NAMESPACE, new VcardsQuery.Provider());
        pm.addExtensionProvider(ServerEvent.ELEMENT, ServerEvent.NS_VCARD, new ServerEvent.Provider(ServerEvent.NS_VCARD));
    }

    /** Listens on a new smack connection (the server forgot the subscriptions of the old one). */
    public void listen(XMPPConnection connection) {
        // Cleared first, so only jids subscribed again on this connection trigger refetches.
        mSubscribed.clear();
        connection.addPacketListener(mChangeListener, new PacketExtensionFilter(ServerEvent.ELEMENT, ServerEvent.NS_VCARD));
    }

    private XMPPConnection connection() {
        XMPPConnection connection = mXmppConnection.getConnection();
        // Null unless logged in, which lets every sender here give up before sending anything.
        return connection != null && connection.isAuthenticated() ? connection : null;
    }

    @Override
    public Vcard getVcardFromDB(String jid) throws RemoteException {
        Vcard vcard = VcardHelper.getHelperInstance(mContext).getVcardById(jid);
        if (vcard == null) {
            return null;
        }
        // Mobile and email display rules. Rows carrying this jid are the user's own and always
        // replace; rows with an empty jid are defaults that only fill an id still missing. The
        // outcome is therefore the same whichever order the rows come in.
        Cursor metas = query(UserDataMeta.MetaTable.CONTENT_URI, new String[] { "id", "dn", "showmode", "jid" },
                "(id='mobile' or id='email') and (jid=? or jid is null or jid='')", new String[] { jid });
        while (metas.moveToNext()) {
            if (!TextUtils.isEmpty(metas.getString(3)) || !vcard.getMetaMap().containsKey(metas.getString(0))) {
                vcard.getMetaMap().put(metas.getString(0), new Meta(metas.getString(0), metas.getString(1), metas.getString(2)));
            }
        }
        metas.close();
        // One TenementInfo for each position row of this jid, each completed with its tenement's
        // rules and extended attributes before it is added.
        Cursor positions = query(UserDataMeta.PositionTable.CONTENT_URI, new String[] { "tid", "org", "orgunit",
                "position", "telephone", "jobnumber", "extphone", "workemail" }, "jid=?", new String[] { jid });
        while (positions.moveToNext()) {
            TenementInfo info = new TenementInfo(positions.getString(0), positions.getString(1), positions.getString(2),
                    positions.getString(3), positions.getString(4), positions.getString(5), positions.getString(6),
                    positions.getString(7));
            addTenementRules(info, jid);
            vcard.getTenementList().add(info);
        }
        positions.close();
        return vcard;
    }

    /** The tenement's display rules (own ones over the tenement's) and the person's extended attributes. */
    private void addTenementRules(TenementInfo info, String jid) {
        // Same precedence as in getVcardFromDB, limited to this tenement: the jid's own rules
        // replace, and tenement-wide rules only fill gaps.
        Cursor metas = query(UserDataMeta.MetaTable.CONTENT_URI, new String[] { "id", "dn", "showmode", "jid" },
                "tid=? and (jid=? or jid is null or jid='')", new String[] { info.getTid(), jid });
        while (metas.moveToNext()) {
            if (!TextUtils.isEmpty(metas.getString(3)) || !info.getMetaMap().containsKey(metas.getString(0))) {
                info.getMetaMap().put(metas.getString(0), new Meta(metas.getString(0), metas.getString(1), metas.getString(2)));
            }
        }
        metas.close();
        // The attribute's display name and category come from the tenement's definition with the
        // same tid and extid. With no such definition, both subqueries give null.
        Cursor exts = query(UserDataMeta.ContactExtTable.CONTENT_URI, new String[] { "extid", "value", "showmode",
                "(select dn from tenementexts t where t.tid=contactexts.tid and t.extid=contactexts.extid)",
                "(select category from tenementexts t where t.tid=contactexts.tid and t.extid=contactexts.extid)" },
                "jid=? and tid=?", new String[] { jid, info.getTid() });
        while (exts.moveToNext()) {
            info.getExtAttrs().add(new ExtAttr(exts.getString(0), exts.getString(3), exts.getString(1), exts.getString(2),
                    exts.getString(4)));
        }
        exts.close();
    }

    private Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args) {
        return mContext.getContentResolver().query(uri, projection, selection, args, null);
    }

    @Override
    public void getVcards(JeMap jidToVersion, boolean subscribe) throws RemoteException {
        fetch(jidToVersion, subscribe);
    }

    /** Fetches and stores the changed cards; how many were stored, -1 if the server did not answer. */
    int fetch(JeMap jidToVersion, boolean subscribe) {
        XMPPConnection connection = connection();
        // Returns -1 for no login or a null or empty map, before anything is sent.
        if (connection == null || jidToVersion == null || jidToVersion.isEmpty()) {
            return -1;
        }
        IQ answer = Utils.syncSendIQ(connection, new VcardsQuery(jidToVersion, subscribe), IQ.Type.GET, TIMEOUT);
        // A timeout or an error answer is anything but a VcardsQuery, so the subscriptions below
        // are not recorded.
        if (!(answer instanceof VcardsQuery)) {
            JeLog.w(TAG, "no vcards answer for " + jidToVersion.keySet());
            return -1;
        }
        if (subscribe) {
            // Recorded only after an answer came, so a failed request leaves mSubscribed
            // unchanged.
            mSubscribed.addAll(jidToVersion.keySet());
        }
        // The answer holds just the changed cards. Asking for 3 jids where 1 changed saves 1 card
        // and returns 1.
        List<Vcard> vcards = ((VcardsQuery) answer).getVcards();
        for (Vcard vcard : vcards) {
            VcardHelper.getHelperInstance(mContext).saveVcard(vcard);
        }
        JeLog.d(TAG, "vcards asked " + jidToVersion.size() + ", changed " + vcards.size());
        return vcards.size();
    }

    @Override
    public boolean saveMyVcard(Vcard vcard) throws RemoteException {
        XMPPConnection connection = connection();
        if (connection == null) {
            return false;
        }
        // SET of the whole card; only a RESULT answer counts as saved.
        IQ answer = Utils.syncSendIQ(connection, new VcardTempIQ(vcard), IQ.Type.SET, TIMEOUT);
        if (answer == null || answer.getType() != IQ.Type.RESULT) {
            JeLog.w(TAG, "own vcard not saved: " + (answer == null ? "no answer" : answer.getError()));
            return false;
        }
        String jid = mXmppConnection.getBareXmppUser();
        // Asks again with version "0", as for a card not stored yet, so the saved card comes back
        // into the local table. The refetch's own outcome does not change the true returned.
        fetch(new JeMap(jid, "0"), false);
        return true;
    }

    @Override
    public String upLoadAvatar(String localPath) throws RemoteException {
        String base = JeApplication.mServerAddr.mEimfsUrl;
        File file = new File(localPath);
        // Needs a file server address and an existing file; otherwise it returns null without any
        // network use.
        if (TextUtils.isEmpty(base) || !file.isFile()) {
            JeLog.w(TAG, "upLoadAvatar: no file server or no file " + localPath);
            return null;
        }
        String user = mXmppConnection.getBareXmppUser();
        String name = "avatar-" + user.replace('@', '_') + "-" + System.currentTimeMillis() + ".jpg";
        String url;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(base + "/" + name).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "image/jpeg");
            // The raw file bytes are the body. copy closes the file, and the finally closes the
            // request stream even when copying fails.
            OutputStream out = http.getOutputStream();
            try {
                copy(new FileInputStream(file), out);
            } finally {
                out.close();
            }
            // Any status but 200 gives null, and the own card stays unchanged.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JeLog.w(TAG, "upLoadAvatar: HTTP " + http.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(http.getInputStream(), body);
            // Expects JSON with the stored image's address under "url". A missing key gives an
            // empty string, which is handled below.
            url = new JSONObject(body.toString("UTF-8")).optString("url");
        } catch (Exception e) {
            JeLog.e(TAG, "upLoadAvatar failed: " + e);
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A card holding only the jid and the new avatar URL. The URL is returned only if that
        // card was saved on the server.
        Vcard vcard = new Vcard(user);
        vcard.setAvatarUrl(url);
        return saveMyVcard(vcard) ? url : null;
    }

    /**
     * Always closes the input; the output stays the caller's to close.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        try {
            Utils.copyStream(in, out);
        } finally {
            in.close();
        }
    }

    @Override
    public void clearVcardSubscribe() throws RemoteException {
        // Forgets only locally and sends nothing to the server. Later change events for these jids
        // are ignored.
        mSubscribed.clear();
    }

    /** Ends the server's reports of changes of jid's card. */
    void unSubscribe(String jid) {
        // Nothing is sent for a jid that was not subscribed through this manager.
        if (!mSubscribed.remove(jid)) {
            return;
        }
        XMPPConnection connection = connection();
        if (connection != null) {
            IQ iq = VcardsQuery.unsubscribe(jid);
            iq.setType(IQ.Type.SET);
            // Sent without waiting for an answer. Without a login the jid is still dropped from
            // mSubscribed.
            connection.sendPacket(iq);
        }
    }

    /** Sends the phone-book contacts to the server as the user's private (external) contacts; true if all went. */
    boolean uploadLocalVcards(ArrayList<LocalVcard> vcards) {
        XMPPConnection connection = connection();
        if (connection == null) {
            return false;
        }
        // Batches start at 0, 100, 200 and so on, each IQ given the list with its start and
        // start+100: 250 contacts make three SETs. An empty list sends nothing and returns true.
        for (int begin = 0; begin < vcards.size(); begin += UPLOAD_BATCH) {
            IQ iq = new LocalVcardUpdateExtension(vcards, begin, begin + UPLOAD_BATCH);
            IQ answer = Utils.syncSendIQ(connection, iq, IQ.Type.SET, TIMEOUT);
            // Stops at the first batch not answered with RESULT; batches already answered are not
            // undone.
            if (answer == null || answer.getType() != IQ.Type.RESULT) {
                JeLog.w(TAG, "private contacts not uploaded from " + begin);
                return false;
            }
        }
        return true;
    }
}
