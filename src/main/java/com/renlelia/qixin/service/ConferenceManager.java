/*
 * Keeps the state of this user's phone conference and talks to the conference server over an XMPP
 * connection. Each server operation builds a ConferenceIQ, sends it through request() and reads
 * the answer's attributes and items, and any failure text is left in mResultMessage for
 * getResultMessage(). Server notices reach mEventListener once listen() has been called for a
 * connection, and handleEvent() passes them on to the registered listeners. makeConference()
 * stores the conference it begins together with its members. Then finishConference(),
 * fireConferenceSavedListener() or a confOver notice writes its record through writeRecord(), at
 * most once per conference, because each save path removes the conference before writing.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.ConferenceEvent;
import com.renlelia.qixin.pktextension.ConferenceIQ;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Phone conferences, run by the conference server over XMPP (ConferenceIQ requests, ConferenceEvent
 * notices). Holds the conference of this user: its serial and id, the live member list the screens
 * edit, and writes the conference record when it is over.
 */
public class ConferenceManager implements IConferenceManager {

    private static final String TAG = ConferenceManager.class.getSimpleName();
    /**
     * Wait limit that request() passes to Utils.syncSendIQ on every server call.
     */
    private static final long TIMEOUT = 10000;

    private final Context mContext;
    private final XmppConnection mXmppConnection;
    private final List<ConferenceListener> mConferenceListeners = new CopyOnWriteArrayList<ConferenceListener>();
    private final List<ConferenceOverListener> mOverListeners = new CopyOnWriteArrayList<ConferenceOverListener>();
    private final List<ConfMemberInfo> mMembersList = new CopyOnWriteArrayList<ConfMemberInfo>();

    /**
     * Serial of the conference this user began or set through setConfSN(); it is empty when there
     * is none, and it is cleared when the begun conference's record is written.
     */
    private String mConfSN = "";
    private String mConfId = "";
    /**
     * Serial used by the last getConfMembers() query, after an empty argument was replaced by
     * currentSN().
     */
    private String mQueryConfSN = "";
    /**
     * Serial set through setReJoinConfSN(); currentSN() falls back to it when mConfSN is empty, so
     * member requests then go to that conference.
     */
    private String mReJoinConfSN = "";
    /**
     * Version kept for the screens; -1 means none, and it is reset by makeConference() and by
     * setConfSN() with a different serial.
     */
    private int mVersion = -1;
    /**
     * Text of the latest failed request: fixed text when there is no authenticated connection or
     * no ConferenceIQ answer, otherwise the answer's message attribute. A successful request
     * leaves it unchanged.
     */
    private String mResultMessage = "";
    /** The conference this user began, until its record is written. */
    private Conference mConference;
    /**
     * Members sent with mConference's makeConference request, written later with its record.
     */
    private List<ConfMemberInfo> mConferenceMembers;
    /** Conferences this user began earlier whose record is not yet written, by serial. */
    private final Map<String, Conference> mEarlierConferences = new HashMap<String, Conference>();
    /**
     * Members of each conference in mEarlierConferences under the same serial; both maps are
     * changed together under the lock on this.
     */
    private final Map<String, List<ConfMemberInfo>> mEarlierMembers = new HashMap<String, List<ConfMemberInfo>>();

    /**
     * Receives only packets passing the filter set in listen(); the cast relies on the
     * ConferenceEvent provider registered in the constructor.
     */
    private final PacketListener mEventListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            ConferenceEvent event = (ConferenceEvent) packet.getExtension(ConferenceEvent.ELEMENT, ConferenceEvent.NAMESPACE);
            if (event != null) {
                // RemoteException is checked and processPacket cannot throw it, so it is logged
                // here and the rest of that event's handling is skipped.
                try {
                    handleEvent(event);
                } catch (RemoteException e) {
                    JeLog.e(TAG, "conference event: " + e);
                }
            }
        }
    };

    public ConferenceManager(Context context, XmppConnection xmppConnection) {
        mContext = context;
        mXmppConnection = xmppConnection;
        // Registers parsers so that answers in both namespaces come back as ConferenceIQ and
        // notices as ConferenceEvent; request() and mEventListener depend on those types, so this
        // must happen before any request or listen().
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(ConferenceIQ.ELEMENT, ConferenceIQ.NAMESPACE_CONFERENCE,
                new ConferenceIQ.Provider(ConferenceIQ.NAMESPACE_CONFERENCE));
        pm.addIQProvider(ConferenceIQ.ELEMENT, ConferenceIQ.NAMESPACE_NTX, new ConferenceIQ.Provider(ConferenceIQ.NAMESPACE_NTX));
        pm.addExtensionProvider(ConferenceEvent.ELEMENT, ConferenceEvent.NAMESPACE, new ConferenceEvent.Provider());
    }

    /** Hears the conference server's notices on a new XMPP connection. */
    public void listen(XMPPConnection connection) {
        // Must be called for each new connection, since the listener is added to that connection
        // only.
        connection.addPacketListener(mEventListener, new PacketExtensionFilter(ConferenceEvent.ELEMENT, ConferenceEvent.NAMESPACE));
    }

    /** Sends a request and waits for the answer; null when the server does not answer. */
    ConferenceIQ request(ConferenceIQ iq, IQ.Type type) {
        XMPPConnection connection = mXmppConnection.getConnection();
        // No request is sent without an authenticated connection, and the caller then sees null,
        // just as for a missing answer.
        if (connection == null || !connection.isAuthenticated()) {
            mResultMessage = "网络连接异常";
            return null;
        }
        IQ answer = Utils.syncSendIQ(connection, iq, type, TIMEOUT);
        // Any answer that is not a ConferenceIQ, null included, counts as no answer.
        if (!(answer instanceof ConferenceIQ)) {
            mResultMessage = "服务器无响应";
            return null;
        }
        ConferenceIQ result = (ConferenceIQ) answer;
        // A refused request still returns its answer, so callers must check isOk() themselves, as
        // requestOk() does.
        if (!result.isOk()) {
            mResultMessage = result.get("message");
        }
        return result;
    }

    private boolean requestOk(ConferenceIQ iq) {
        // Every change request goes as SET; the result is true only when an answer arrived and it
        // reports success.
        ConferenceIQ answer = request(iq, IQ.Type.SET);
        return answer != null && answer.isOk();
    }

    private static Map<String, String> item(Participator p) {
        // Null fields become empty strings, so each item carries all five keys.
        Map<String, String> m = new HashMap<String, String>();
        m.put("sip", p.getSip() == null ? "" : p.getSip());
        m.put("phone", p.getPhone() == null ? "" : p.getPhone());
        m.put("name", p.getName() == null ? "" : p.getName());
        m.put("mail", p.getMail() == null ? "" : p.getMail());
        m.put("newPhone", p.getNewPhone() == null ? "" : p.getNewPhone());
        return m;
    }

    private String currentSN() {
        // Example: with mConfSN "" and mReJoinConfSN "S7" the result is "S7"; once mConfSN is
        // "S9", that wins.
        return !TextUtils.isEmpty(mConfSN) ? mConfSN : mReJoinConfSN;
    }

    private String jidOf(String username) throws RemoteException {
        // Names that are empty or already contain "@" come back unchanged; for example "u100" on
        // service "host" becomes "u100@host".
        return TextUtils.isEmpty(username) || username.contains("@") ? username
                : username + "@" + mXmppConnection.getServiceName();
    }

    private ConfMemberInfo memberOf(Map<String, String> a) {
        String phone = a.get("phone");
        String sip = a.get("sip") == null ? "" : a.get("sip");
        // The phone is typed as SIP only when a non-empty sip equals the phone number, for example
        // sip "8001" with phone "8001"; sip "8001" with phone "13900000000" gives a work cell.
        ConfMemberInfo info = new ConfMemberInfo(a.get("name"), a.get("jid") == null ? "" : a.get("jid"), phone,
                !TextUtils.isEmpty(sip) && sip.equals(phone) ? Vcard.PHONE_TYPE_SIP : Vcard.PHONE_TYPE_WORK_CELL);
        info.setSip(sip);
        info.setMail(a.get("mail") == null ? "" : a.get("mail"));
        // Missing or non-numeric attributes turn into -1 through parse().
        int status = parse(a.get("status"), -1);
        int role = parse(a.get("role"), -1);
        int memberId = parse(a.get("memberId"), -1);
        info.setStatus(status);
        info.setRole(role);
        info.setMemberId(memberId);
        info.setErrorCode(parse(a.get("error"), -1));
        info.setVersion(parse(a.get("version"), -1));
        // The same status, role and member id are copied to the member's phone entry, so both
        // carry the same values.
        info.getPhone().setStatus(status);
        info.getPhone().setRole(role);
        info.getPhone().setMemberId(memberId);
        return info;
    }

    private static int parse(String s, int def) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text, so
            // "12" gives 12 while null or "x" gives def.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long toLong(String s) {
        try {
            // As with parse(), null and bad text both give 0.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Conference conferenceOf(Map<String, String> a) throws RemoteException {
        // Status and type default to 0 here, unlike member numbers, which default to -1; the
        // chairman is widened to a full JID by jidOf().
        Conference c = new Conference();
        c.setConfId(a.get("confId"));
        c.setConfSerial(a.get("serial"));
        c.setConfTitle(a.get("title"));
        c.setChairMan(jidOf(a.get("chairman")));
        c.setStartTime(a.get("start"));
        c.setStatus(parse(a.get("status"), 0));
        c.setType(parse(a.get("type"), 0));
        c.setConfWireNumber(a.get("wire"));
        return c;
    }

    private Map<String, String> attributes(ConferenceEvent e) {
        Map<String, String> a = new HashMap<String, String>();
        // One map serves every event type; keys the event lacks get whatever e.get returns for
        // them, and memberOf() and conferenceOf() then apply their defaults.
        for (String key : new String[] {"serial", "confId", "title", "chairman", "start", "status", "type", "wire",
                "memberId", "sip", "phone", "name", "mail", "jid", "role", "error", "version"}) {
            a.put(key, e.get(key));
        }
        return a;
    }

    /**
     * Only the three event types below are acted on, and any other type is ignored. A
     * RemoteException from a listener or from jidOf() ends the handling and goes to
     * mEventListener.
     */
    private void handleEvent(ConferenceEvent e) throws RemoteException {
        String serial = e.get("serial");
        if ("member".equals(e.getType())) {
            ConfMemberInfo info = memberOf(attributes(e));
            for (ConferenceListener l : mConferenceListeners) {
                l.onConfMemberStatusNty(info, serial, e.get("onLine"));
            }
        } else if ("confStatus".equals(e.getType())) {
            for (ConferenceListener l : mConferenceListeners) {
                l.onConferenceStatusNotify(serial, e.get("confId"), e.getInt("status", -1));
            }
        } else if ("confOver".equals(e.getType())) {
            // saveConference() writes only when a begun conference is held; any other serial is
            // looked up among the earlier conferences.
            if (serial.equals(mConfSN)) {
                saveConference(e.get("end"));
                mConfSN = "";
                mConfId = "";
            } else {
                saveEarlierConference(serial, e.get("end"));
            }
            // Over listeners are told of the end in every case, whether or not a record was
            // written, using the event's own attributes.
            ConferenceProperty property = new ConferenceProperty();
            property.setConfId(e.get("confId"));
            property.setConfSerial(serial);
            property.setConfTitle(e.get("title"));
            property.setChairMan(jidOf(e.get("chairman")));
            property.setStartNowTime(e.get("start"));
            for (ConferenceOverListener l : mOverListeners) {
                l.onConferenceOverNotify(property);
            }
        }
    }

    /** Writes the record of the conference this user began (once) and forgets it. */
    private synchronized void saveConference(String endTime) {
        // Clearing mConference before writing makes a second save do nothing. For example, after
        // finishConference("S1") has written S1, a later confOver for S1 no longer matches the
        // emptied mConfSN and finds nothing among the earlier conferences either.
        Conference conf = mConference;
        if (conf == null) {
            return;
        }
        mConference = null;
        writeRecord(conf, endTime, mConferenceMembers);
        mConfSN = "";
        mConfId = "";
    }

    /** Writes the record of an earlier conference this user began, if it is still held. */
    private void saveEarlierConference(String serial, String endTime) {
        Conference conf;
        List<ConfMemberInfo> members;
        // Both maps drop the serial under the lock, so a serial is written once even when a finish
        // and a confOver come together; the database write runs outside the lock.
        synchronized (this) {
            conf = mEarlierConferences.remove(serial);
            members = mEarlierMembers.remove(serial);
        }
        if (conf != null) {
            writeRecord(conf, endTime, members);
        }
    }

    private void writeRecord(Conference conf, String endTime, List<ConfMemberInfo> members) {
        // With no end time from the caller or the event, the current time in milliseconds is used.
        if (TextUtils.isEmpty(endTime)) {
            endTime = String.valueOf(System.currentTimeMillis());
        }
        // The record is saved with status 3, whatever status the conference had.
        conf.setStatus(3);
        ConferenceHelper.getHelperInstance(mContext).saveConference(conf, endTime, members);
        // Both times are parsed as numbers, so start "5000" and end "65000" log 60000; an end
        // before the start gives 0, never a negative duration.
        long duration = Math.max(0, toLong(endTime) - toLong(conf.getStartTime()));
        ConverseLogHelper.getHelperInstance(mContext).insertConfLog(conf.getConfId(), conf.getConfSerial(),
                conf.getConfTitle(), conf.getChairMan(), conf.getStartTime(), endTime, duration);
    }

    // ------------------------------------------------------------------ IConferenceManager

    @Override
    public void addConferenceListener(ConferenceListener listener) throws RemoteException {
        // Null and already registered listeners are skipped, so each is called once per event; the
        // copy-on-write lists let handleEvent() iterate while listeners are added or removed.
        if (listener != null && !mConferenceListeners.contains(listener)) {
            mConferenceListeners.add(listener);
        }
    }

    @Override
    public void removeConferenceListener(ConferenceListener listener) throws RemoteException {
        mConferenceListeners.remove(listener);
    }

    @Override
    public void addConferenceOverListener(ConferenceOverListener listener) throws RemoteException {
        // Same rule as for conference listeners.
        if (listener != null && !mOverListeners.contains(listener)) {
            mOverListeners.add(listener);
        }
    }

    @Override
    public void removeConferenceOverListener(ConferenceOverListener listener) throws RemoteException {
        mOverListeners.remove(listener);
    }

    @Override
    public void makeConference(ConferenceProperty property) throws RemoteException {
        // A conference still held is moved to the earlier maps under its serial, so a later
        // confOver or finish for it can still write its record.
        synchronized (this) {
            if (mConference != null) {
                mEarlierConferences.put(mConference.getConfSerial(), mConference);
                mEarlierMembers.put(mConference.getConfSerial(), mConferenceMembers);
                mConference = null;
            }
        }
        // The serial stays empty until the server accepts the request, so a failed start leaves no
        // current conference.
        mConfSN = "";
        mConfId = "";
        mVersion = -1;
        ConferenceIQ iq = new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "makeConference")
                .put("title", property.getConfTitle()).put("type", property.getConfType());
        List<ConfMemberInfo> members = new ArrayList<ConfMemberInfo>();
        for (ConfMemberInfo info : property.getListMemberInfo()) {
            // Entries whose jid is add_btn or del_btn, and entries without a phone, are neither
            // sent nor kept, so members matches the items of the request.
            if ("add_btn".equals(info.getJid()) || "del_btn".equals(info.getJid()) || info.getPhone() == null) {
                continue;
            }
            members.add(info);
            Map<String, String> m = new HashMap<String, String>();
            m.put("sip", info.getSip() == null ? "" : info.getSip());
            m.put("phone", info.getPhone().getPhoneNum());
            m.put("name", info.getName() == null ? "" : info.getName());
            m.put("mail", info.getMail() == null ? "" : info.getMail());
            m.put("jid", info.getJid() == null ? "" : info.getJid());
            iq.addItem(m);
        }
        // On failure the reason stays in mResultMessage and is logged, and nothing is stored.
        ConferenceIQ answer = request(iq, IQ.Type.SET);
        if (answer == null || !answer.isOk()) {
            JeLog.d(TAG, "makeConference failed: " + mResultMessage);
            return;
        }
        // Only the conference attributes are read from the answer; a non-empty chairman in the
        // property replaces the one from the server.
        Conference conf = conferenceOf(attributesOf(answer));
        if (!TextUtils.isEmpty(property.getChairMan())) {
            conf.setChairMan(property.getChairMan());
        }
        // Conference, members, serial and id are set together under the same lock that
        // saveConference() holds.
        synchronized (this) {
            mConference = conf;
            mConferenceMembers = members;
            mConfSN = conf.getConfSerial();
            mConfId = conf.getConfId();
        }
        JeLog.d(TAG, "conference " + mConfSN + " begun, id " + mConfId);
    }

    private static Map<String, String> attributesOf(ConferenceIQ iq) {
        Map<String, String> a = new HashMap<String, String>();
        for (String key : new String[] {"serial", "confId", "title", "chairman", "start", "status", "type", "wire"}) {
            a.put(key, iq.get(key));
        }
        return a;
    }

    @Override
    public boolean finishConference(String confSN) throws RemoteException {
        // An empty serial fails without sending a request.
        if (TextUtils.isEmpty(confSN)) {
            return false;
        }
        boolean ok = requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "finish").put("serial", confSN));
        // After a successful finish the record is written at once with the current time: from
        // mConference if the serial is current, otherwise from the earlier maps.
        if (ok && confSN.equals(mConfSN)) {
            saveConference(null);
        } else if (ok) {
            saveEarlierConference(confSN, null);
        }
        return ok;
    }

    @Override
    public String getConfSN() throws RemoteException {
        return mConfSN;
    }

    @Override
    public void setConfSN(String confSN) throws RemoteException {
        // null is kept as an empty serial.
        String serial = confSN == null ? "" : confSN;
        // another conference's events count their versions from the start again
        if (!serial.equals(mConfSN)) {
            mVersion = -1;
        }
        mConfSN = serial;
    }

    @Override
    public String getConfId() throws RemoteException {
        return mConfId;
    }

    @Override
    public String getQueryConfSN() throws RemoteException {
        return mQueryConfSN;
    }

    @Override
    public String getReJoinConfSN() throws RemoteException {
        return mReJoinConfSN;
    }

    @Override
    public void setReJoinConfSN(String confSN) throws RemoteException {
        mReJoinConfSN = confSN == null ? "" : confSN;
    }

    @Override
    public int getVersion() throws RemoteException {
        return mVersion;
    }

    @Override
    public void setVersion(int version) throws RemoteException {
        mVersion = version;
    }

    @Override
    public List<Conference> getConfList() throws RemoteException {
        // The method always returns a list, which is empty when the request fails or the server
        // lists nothing.
        List<Conference> list = new ArrayList<Conference>();
        ConferenceIQ answer = request(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "confList"), IQ.Type.GET);
        if (answer != null && answer.isOk()) {
            for (Map<String, String> item : answer.getItems()) {
                list.add(conferenceOf(item));
            }
        }
        return list;
    }

    /** The running conference with this serial, or null. */
    public Conference getConference(String confSN) throws RemoteException {
        // Each call sends a new confList request and returns the first conference with an equal
        // serial.
        for (Conference c : getConfList()) {
            if (c.getConfSerial().equals(confSN)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public ConferenceProperty getConfMembers(String confSN, String sipAccount, int type) throws RemoteException {
        // An empty argument falls back to currentSN(), and the serial used is kept for
        // getQueryConfSN().
        mQueryConfSN = TextUtils.isEmpty(confSN) ? currentSN() : confSN;
        ConferenceIQ answer = request(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "confMembers")
                .put("serial", mQueryConfSN).put("sip", sipAccount).put("type", type), IQ.Type.GET);
        // null, rather than an empty property, tells the caller the request failed; the reason is
        // in getResultMessage().
        if (answer == null || !answer.isOk()) {
            return null;
        }
        ConferenceProperty property = new ConferenceProperty();
        property.setConfSerial(answer.get("serial"));
        property.setConfId(answer.get("confId"));
        property.setConfTitle(answer.get("title"));
        property.setChairMan(jidOf(answer.get("chairman")));
        property.setConfType(answer.getInt("type", 0));
        property.setConfWireNum(answer.get("wire"));
        property.setStartNowTime(answer.get("start"));
        List<ConfMemberInfo> members = new CopyOnWriteArrayList<ConfMemberInfo>();
        for (Map<String, String> item : answer.getItems()) {
            members.add(memberOf(item));
        }
        property.setListMemberInfo(members);
        // Set from the parsed items, so the count always equals the list size here.
        property.setMemberCount(members.size());
        return property;
    }

    @Override
    public List<ConfMemberInfo> getMembersList() throws RemoteException {
        // This is the live list itself, so whatever a screen adds or removes is what the next
        // caller sees.
        return mMembersList;
    }

    @Override
    public void clearMembersList() throws RemoteException {
        mMembersList.clear();
    }

    @Override
    public void clearModifyNameList() throws RemoteException {
        // names edited on the screens are not kept here
    }

    @Override
    public boolean addCallMember(Participator participator) throws RemoteException {
        // Uses currentSN(), like the other member controls without a serial argument; callBack()
        // and delMemberNumber() take the serial from the caller.
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "addMember").put("serial", currentSN())
                .addItem(item(participator)));
    }

    @Override
    public boolean callBack(String confSN, Participator participator) throws RemoteException {
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "callBack").put("serial", confSN)
                .addItem(item(participator)));
    }

    @Override
    public boolean confMemberHangUp(int memberId) throws RemoteException {
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "hangupMember").put("serial", currentSN())
                .put("memberId", memberId));
    }

    @Override
    public boolean delMemberNumber(String confSN, List<Participator> participators) throws RemoteException {
        ConferenceIQ iq = new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "delMember").put("serial", confSN);
        for (Participator p : participators) {
            iq.addItem(item(p));
        }
        return requestOk(iq);
    }

    @Override
    public boolean editMemberCallNumber(Participator participator) throws RemoteException {
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "editMember").put("serial", currentSN())
                .addItem(item(participator)));
    }

    @Override
    public boolean enableSpeak(int memberId) throws RemoteException {
        // Sent with speak 1; disableSpeak() sends the same action with 0.
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "setSpeak").put("serial", currentSN())
                .put("memberId", memberId).put("speak", 1));
    }

    @Override
    public boolean disableSpeak(int memberId, String name) throws RemoteException {
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "setSpeak").put("serial", currentSN())
                .put("memberId", memberId).put("speak", 0));
    }

    @Override
    public boolean advancedConfCtrl(int mode) throws RemoteException {
        // The mode number goes to the server unchanged.
        return requestOk(new ConferenceIQ(ConferenceIQ.NAMESPACE_CONFERENCE, "muteAll").put("serial", currentSN())
                .put("mode", mode));
    }

    @Override
    public CallTimeLimit checkAvailMinute() throws RemoteException {
        // Uses the second registered namespace and a GET, and returns null on any failure.
        ConferenceIQ answer = request(new ConferenceIQ(ConferenceIQ.NAMESPACE_NTX, "availMinute"), IQ.Type.GET);
        if (answer == null || !answer.isOk()) {
            return null;
        }
        // Boolean.parseBoolean gives false for a missing flag, and a missing count gives 0.
        return new CallTimeLimit(Boolean.parseBoolean(answer.get("localEnable")), answer.getInt("local", 0),
                Boolean.parseBoolean(answer.get("nationalEnable")), answer.getInt("national", 0),
                Boolean.parseBoolean(answer.get("internationalEnable")), answer.getInt("international", 0));
    }

    @Override
    public String getResultMessage() throws RemoteException {
        return mResultMessage;
    }

    @Override
    public void fireConferenceSavedListener() throws RemoteException {
        // Writes the held begun conference's record with the current time as its end, and does
        // nothing if there is none or its record is already written.
        saveConference(null);
    }
}
