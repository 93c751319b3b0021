/*
 * Registers one IQ handler for each of five namespaces, and each handler's answer branches on its
 * namespace: card saves, card queries with subscription, organisation-file URLs, phone-book
 * uploads and utility operations. Cards, user status and tenement membership are read from, and
 * written back into, the server's JSON data, with the changing methods holding this object's lock.
 * The organisation version counter and the subscriber and phone-book maps keep further state in
 * memory. Test-facing methods change that data and then push event messages to the affected users,
 * doing nothing when no context is set. Any exception while answering yields an empty error IQ.
 */
package stubserver.contacts;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubModule;
import stubserver.StubServer;

/**
 * Contacts side of the company server stand-in, answering from the data file's "users" and
 * "tenements" (state kept in memory):
 * <ul>
 * <li>vcard-temp SET: the sender's own card (NICKNAME, X-ENGNAME, X-SEX, DESC, PHOTO/EXTVAL); each
 * save raises the card's version and tells the card's subscribers
 * ({@code <jeEvent xmlns=".../vcard"><vcardChanged jid=".."/>});</li>
 * <li>http://ejiahe.com/eim/vcard GET: the cards whose version differs from the one asked
 * ({@code <item jid><vCard xmlns="vcard-temp">}), subscribe="true" records the asker; SET
 * {@code <unsubscribe jid/>};</li>
 * <li>http://ejiahe.com/eim/org GET {@code <orgUrl version>}: the URL of the asker's organisation
 * file (its tenements, as JSON under /eimfs/), url="" if the asker's version is current;</li>
 * <li>http://ejiahe.com/eim/private-contact SET: the uploaded phone-book contacts, kept per user;</li>
 * <li>http://ejiahe.com/eim/utils: UTC, isLogExisted, isAuthKeyRegistered, createUsers,
 * getUsersWithAuthKey, inviteUsers, queryUserBaseInfo.</li>
 * </ul>
 * Changes made by a test ({@link #removeMember}) raise the organisation's version and push
 * {@code <message><jeEvent xmlns="http://ejiahe.com/eim/org"><removeUser ../></jeEvent>} to the tenement's members;
 * {@link #setStatus} pushes {@code <jeEvent xmlns="http://ejiahe.com/eim/user"><userStatus old new/>} to the user.
 */
public class ContactsModule extends StubModule {

    public static final String NS_VCARD_TEMP = "vcard-temp";
    public static final String NS_VCARD = "http://ejiahe.com/eim/vcard";
    public static final String NS_ORG = "http://ejiahe.com/eim/org";
    public static final String NS_PRIVATE = "http://ejiahe.com/eim/private-contact";
    public static final String NS_UTILS = "http://ejiahe.com/eim/utils";
    public static final String NS_USER = "http://ejiahe.com/eim/user";

    private final AtomicInteger mOrgVersion = new AtomicInteger(1);
    /** jid of a card to the full JIDs told of its changes. */
    private final Map<String, Set<Entity>> mSubscribers = new ConcurrentHashMap<String, Set<Entity>>();
    /** username to the names of the phone-book contacts it uploaded. */
    private final Map<String, Set<String>> mPrivateContacts = new ConcurrentHashMap<String, Set<String>>();

    public ContactsModule(StubServer server) {
        super(server);
    }

    /** The module of a running stand-in server. */
    public static ContactsModule of(StubServer server) {
        return of(server, ContactsModule.class);
    }

    @Override
    public String getName() {
        return "contacts";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (String ns : new String[] { NS_VCARD_TEMP, NS_VCARD, NS_ORG, NS_PRIVATE, NS_UTILS }) {
            dictionary.add(new NamespaceHandlerDictionary(ns, new Handler(ns)));
        }
    }

    /* ---------------- state, for tests ---------------- */

    public String orgVersion() {
        return String.valueOf(mOrgVersion.get());
    }

    /** The phone-book contacts the user uploaded (their names). */
    public Set<String> privateContacts(String username) {
        Set<String> names = mPrivateContacts.get(username);
        return names == null ? Collections.<String>emptySet() : names;
    }

    /** The user's card: the data file's fields overlaid with what the user saved; version in "version". */
    public synchronized JSONObject vcard(String username) {
        JSONObject user = mServer.findUser(username);
        JSONObject card = user.optJSONObject("vcard");
        try {
            if (card == null) {
                card = new JSONObject().put("nickname", user.optString("name")).put("version", 1);
                if (user.has("signature")) {
                    card.put("signature", user.optString("signature"));
                }
                user.put("vcard", card);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return card;
    }

    /** Changes fields of the user's card as an administrator would: a new version, subscribers told. */
    public void changeVcard(String username, String field, String value) throws Exception {
        synchronized (this) {
            JSONObject card = vcard(username);
            card.put(field, value);
            card.put("version", card.optInt("version") + 1);
        }
        String jid = mServer.jid(username).getFullQualifiedName();
        Set<Entity> subscribers = mSubscribers.get(jid);
        if (subscribers != null) {
            for (Entity to : subscribers) {
                push(to, NS_VCARD, "vcardChanged", attrs("jid", jid));
            }
        }
    }

    /**
     * The administrator adminUsername removes username from tenement tid: the organisation gets a
     * new version, and the tenement's members (the removed one too) get a removeUser push.
     */
    public void removeMember(String tid, String username, String adminUsername) throws Exception {
        JSONObject tenement = tenement(tid);
        Set<String> told = new HashSet<String>();
        synchronized (this) {
            JSONArray members = tenement.getJSONArray("members");
            for (int i = members.length() - 1; i >= 0; i--) {
                String member = members.getJSONObject(i).getString("username");
                told.add(member);
                if (member.equals(username)) {
                    members.remove(i);
                }
            }
            mOrgVersion.incrementAndGet();
        }
        JSONObject admin = mServer.findUser(adminUsername);
        Map<String, String> attrs = attrs("jid", mServer.jid(username).getFullQualifiedName(), "tid", tid,
                "tenementName", tenement.optString("name"), "adminId",
                mServer.jid(adminUsername).getFullQualifiedName(), "adminName", admin.optString("name"));
        for (String member : told) {
            push(mServer.jid(member), NS_ORG, "removeUser", attrs);
        }
    }

    /** Tenement tid changed (name, departments, ...): its members get an updateTenement push. */
    public void updateTenement(String tid) throws Exception {
        JSONArray members = tenement(tid).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            push(mServer.jid(members.getJSONObject(i).getString("username")), NS_ORG, "updateTenement", attrs("tid", tid));
        }
    }

    /** The administrator changes the user's account status; the user gets a userStatus push (old, new). */
    public void setStatus(String username, String status) throws Exception {
        String old;
        synchronized (this) {
            JSONObject user = mServer.findUser(username);
            old = user.optString("status");
            user.put("status", status);
        }
        push(mServer.jid(username), NS_USER, "userStatus", attrs("old", old, "new", status));
    }

    /* ---------------- internals ---------------- */

    private JSONObject tenement(String tid) {
        JSONArray tenements = mServer.data().optJSONArray("tenements");
        for (int i = 0; tenements != null && i < tenements.length(); i++) {
            if (tid.equals(tenements.optJSONObject(i).optString("tid"))) {
                return tenements.optJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no tenement " + tid);
    }

    /** The tid of the user's first tenement, "" if none. */
    private synchronized String tenementOf(String username) {
        JSONArray tenements = mServer.data().optJSONArray("tenements");
        for (int i = 0; tenements != null && i < tenements.length(); i++) {
            JSONArray members = tenements.optJSONObject(i).optJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                if (username.equals(members.optJSONObject(j).optString("username"))) {
                    return tenements.optJSONObject(i).optString("tid");
                }
            }
        }
        return "";
    }

    /** SIP account as the PBX stand-in gives it: the data file's "sip", else 8001, 8002, ... by position. */
    private String sip(String username) {
        JSONArray users = mServer.data().optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (username.equals(u.optString("username"))) {
                return u.optString("sip", String.valueOf(8001 + i));
            }
        }
        return "";
    }

    private static Map<String, String> attrs(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private void push(Entity to, String ns, String type, Map<String, String> attrs) {
        if (mContext == null) {
            return;
        }
        StanzaBuilder b = event(to, ns).startInnerElement(type, ns);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            b.addAttribute(a.getKey(), a.getValue());
        }
        relay(to, b.endInnerElement().endInnerElement().build());
    }

    /** The organisation file of the user: the tenements it belongs to, members with their card fields. */
    private synchronized JSONObject orgFile(String username) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray tenements = mServer.data().optJSONArray("tenements");
        for (int i = 0; tenements != null && i < tenements.length(); i++) {
            JSONObject t = tenements.getJSONObject(i);
            JSONArray members = t.getJSONArray("members");
            boolean mine = false;
            JSONArray outMembers = new JSONArray();
            for (int j = 0; j < members.length(); j++) {
                JSONObject m = new JSONObject(members.getJSONObject(j).toString());
                String member = m.getString("username");
                mine |= member.equals(username);
                JSONObject user = mServer.findUser(member);
                JSONObject card = vcard(member);
                m.put("jid", mServer.jid(member).getFullQualifiedName());
                m.put("name", card.optString("nickname"));
                m.put("sex", user.optString("sex"));
                m.put("status", user.optString("status"));
                m.put("workCell", user.optString("phone"));
                m.put("email", user.optString("email"));
                m.put("sip", sip(member));
                m.put("vcardVersion", card.optString("version"));
                outMembers.put(m);
            }
            if (mine) {
                JSONObject copy = new JSONObject(t.toString());
                copy.put("members", outMembers);
                copy.put("userCount", outMembers.length());
                copy.put("superAdmin", mServer.jid(t.optString("superAdmin")).getFullQualifiedName());
                out.put(copy);
            }
        }
        return new JSONObject().put("version", orgVersion()).put("tenements", out);
    }

    private static String text(XMLElement e) {
        XMLText t = e == null ? null : e.getFirstInnerText();
        return t == null ? "" : t.getText();
    }

    private static XMLElement child(XMLElement e, String name) {
        List<XMLElement> list = e.getInnerElementsNamed(name);
        return list.isEmpty() ? null : list.get(0);
    }

    private class Handler extends NamespaceIQHandler {
        Handler(String ns) {
            super(ns);
        }

        @Override
        protected Stanza answer(IQStanza stanza, SessionContext sessionContext) {
            Entity from = stanza.getFrom() != null ? stanza.getFrom() : sessionContext.getInitiatingEntity();
            String user = from.getNode();
            XMLElement request = stanza.getFirstInnerElement();
            StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT,
                    stanza.getID());
            try {
                if (NS_VCARD_TEMP.equals(mNamespace)) {
                    saveVcard(user, request);
                    return b.build();
                }
                if (NS_PRIVATE.equals(mNamespace)) {
                    Set<String> names = mPrivateContacts.get(user);
                    if (names == null) {
                        names = Collections.synchronizedSet(new HashSet<String>());
                        mPrivateContacts.put(user, names);
                    }
                    XMLElement update = child(request, "updateExternalContact");
                    for (XMLElement contact : update.getInnerElementsNamed("externalContact")) {
                        names.add(contact.getAttributeValue("name"));
                    }
                    return b.build();
                }
                b.startInnerElement("jeExtension", mNamespace);
                if (NS_VCARD.equals(mNamespace)) {
                    vcards(b, from, request);
                } else if (NS_ORG.equals(mNamespace)) {
                    orgUrl(b, user, child(request, "orgUrl"));
                } else {
                    utils(b, request.getFirstInnerElement());
                }
                return b.endInnerElement().build();
            } catch (Exception e) {
                return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.ERROR,
                        stanza.getID()).build();
            }
        }
    }

    private void saveVcard(String username, XMLElement vcard) throws Exception {
        String[][] fields = { { "NICKNAME", "nickname" }, { "X-ENGNAME", "engName" }, { "X-SEX", "sex" },
                { "DESC", "signature" } };
        for (String[] f : fields) {
            XMLElement e = child(vcard, f[0]);
            if (e != null) {
                changeVcard(username, f[1], text(e));
            }
        }
        XMLElement photo = child(vcard, "PHOTO");
        if (photo != null) {
            changeVcard(username, "avatar", text(child(photo, "EXTVAL")));
        }
    }

    private void vcards(StanzaBuilder b, Entity from, XMLElement request) {
        for (XMLElement unsubscribe : request.getInnerElementsNamed("unsubscribe")) {
            Set<Entity> subscribers = mSubscribers.get(unsubscribe.getAttributeValue("jid"));
            if (subscribers != null) {
                subscribers.remove(from);
            }
        }
        boolean subscribe = "true".equals(request.getAttributeValue("subscribe"));
        for (XMLElement asked : request.getInnerElementsNamed("vcard")) {
            String jid = asked.getAttributeValue("jid");
            if (subscribe) {
                if (!mSubscribers.containsKey(jid)) {
                    mSubscribers.put(jid, Collections.synchronizedSet(new HashSet<Entity>()));
                }
                mSubscribers.get(jid).add(from);
            }
            String username = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
            JSONObject user = mServer.findUser(username);
            if (user == null) {
                continue;
            }
            JSONObject card = vcard(username);
            if (card.optString("version").equals(asked.getAttributeValue("version"))) {
                continue;
            }
            b.startInnerElement("item", NS_VCARD).addAttribute("jid", jid).startInnerElement("vCard", NS_VCARD_TEMP);
            element(b, "NICKNAME", card.optString("nickname"));
            element(b, "X-ENGNAME", card.optString("engName"));
            element(b, "X-SEX", card.optString("sex", user.optString("sex")));
            element(b, "DESC", card.optString("signature"));
            element(b, "VERSION", card.optString("version"));
            b.startInnerElement("PHOTO", NS_VCARD_TEMP);
            element(b, "EXTVAL", card.optString("avatar"));
            b.endInnerElement();
            b.startInnerElement("EMAIL", NS_VCARD_TEMP).startInnerElement("WORK", NS_VCARD_TEMP).endInnerElement();
            element(b, "USERID", user.optString("email")).endInnerElement();
            tel(b, "CELL", user.optString("phone"));
            tel(b, "PAGER", sip(username));
            b.endInnerElement().endInnerElement();
        }
    }

    private static StanzaBuilder element(StanzaBuilder b, String name, String text) {
        return element(b, NS_VCARD_TEMP, name, text);
    }

    private static StanzaBuilder element(StanzaBuilder b, String ns, String name, String text) {
        b.startInnerElement(name, ns);
        if (text != null && text.length() > 0) {
            b.addText(text);
        }
        return b.endInnerElement();
    }

    private static void tel(StanzaBuilder b, String kind, String number) {
        b.startInnerElement("TEL", NS_VCARD_TEMP).startInnerElement("WORK", NS_VCARD_TEMP).endInnerElement()
                .startInnerElement(kind, NS_VCARD_TEMP).endInnerElement();
        element(b, "NUMBER", number).endInnerElement();
    }

    private void orgUrl(StanzaBuilder b, String username, XMLElement request) throws Exception {
        String version = orgVersion();
        String url = "";
        if (!version.equals(request.getAttributeValue("version"))) {
            String name = "org-" + username + "-" + version + ".json";
            mServer.files.put(name, orgFile(username).toString().getBytes("UTF-8"));
            url = mServer.httpUrl() + "/eimfs/" + name;
        }
        b.startInnerElement("orgUrl", NS_ORG).addAttribute("version", version).addAttribute("url", url).endInnerElement();
    }

    private String registerInvited(String name, String phone) throws Exception {
        String password = "Woqi" + phone.substring(Math.max(0, phone.length() - 4)) + "a";
        mServer.addUser(new JSONObject().put("username", "u" + phone).put("password", password).put("name", name)
                .put("phone", phone).put("status", "inactive"));
        return password;
    }

    private void utils(StanzaBuilder b, XMLElement op) throws Exception {
        String name = op.getName();
        if ("UTC".equals(name)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            b.startInnerElement("UTC", NS_UTILS).addText(format.format(new Date())).endInnerElement();
            return;
        }
        b.startInnerElement(name, NS_UTILS);
        if ("isLogExisted".equals(name)) {
            for (XMLElement file : op.getInnerElementsNamed("file")) {
                String fileName = file.getAttributeValue("name");
                b.startInnerElement("file", NS_UTILS).addAttribute("name", fileName)
                        .addAttribute("isExisted", String.valueOf(mServer.files.containsKey(fileName))).endInnerElement();
            }
        } else if ("isAuthKeyRegistered".equals(name)) {
            for (XMLElement phone : op.getInnerElementsNamed("authPhone")) {
                String number = phone.getAttributeValue("phone");
                b.startInnerElement("authPhone", NS_UTILS).addAttribute("phone", number)
                        .addAttribute("registered", String.valueOf(mServer.findUser(number) != null)).endInnerElement();
            }
        } else if ("createUsers".equals(name)) {
            String password = null;
            StanzaBuilder users = b;
            for (XMLElement user : op.getInnerElementsNamed("user")) {
                String phone = text(child(user, "authPhone"));
                if (mServer.findUser(phone) == null) {
                    password = registerInvited(text(child(user, "name")), phone);
                }
            }
            element(b, NS_UTILS, "password", password == null ? "" : password);
            for (XMLElement user : op.getInnerElementsNamed("user")) {
                users.startInnerElement("user", NS_UTILS);
                element(users, NS_UTILS, "name", text(child(user, "name")));
                element(users, NS_UTILS, "authPhone", text(child(user, "authPhone")));
                users.endInnerElement();
            }
        } else if ("getUsersWithAuthKey".equals(name)) {
            for (XMLElement key : op.getInnerElementsNamed("user")) {
                String phone = key.getAttributeValue("key");
                JSONObject user = mServer.findUser(phone);
                if (user != null) {
                    b.startInnerElement("user", NS_UTILS).addAttribute("key", phone);
                    element(b, NS_UTILS, "userId", mServer.jid(user.optString("username")).getFullQualifiedName());
                    element(b, NS_UTILS, "tenementId", tenementOf(user.optString("username")));
                    element(b, NS_UTILS, "name", user.optString("name"));
                    element(b, NS_UTILS, "userStatus", user.optString("status"));
                    b.endInnerElement();
                }
            }
        } else if ("inviteUsers".equals(name)) {
            for (XMLElement user : op.getInnerElementsNamed("user")) {
                String phone = user.getAttributeValue("authPhone");
                if (mServer.findUser(phone) == null) {
                    registerInvited(user.getAttributeValue("name"), phone);
                    b.startInnerElement("user", NS_UTILS).addAttribute("name", user.getAttributeValue("name"))
                            .addAttribute("authPhone", phone).endInnerElement();
                }
            }
        } else if ("queryUserBaseInfo".equals(name)) {
            String key = op.getAttributeValue("key");
            JSONArray users = mServer.data().getJSONArray("users");
            b.startInnerElement("totalNumber", NS_UTILS);
            List<JSONObject> matches = new java.util.ArrayList<JSONObject>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (key != null && key.length() > 0 && (u.optString("name").contains(key) || key.equals(u.optString("phone")))) {
                    matches.add(u);
                }
            }
            b.addText(String.valueOf(matches.size())).endInnerElement();
            for (JSONObject u : matches) {
                b.startInnerElement("user", NS_UTILS).addAttribute("jid",
                        mServer.jid(u.optString("username")).getFullQualifiedName());
                element(b, NS_UTILS, "name", u.optString("name"));
                element(b, NS_UTILS, "desc", u.optString("email"));
                b.endInnerElement();
            }
        }
        b.endInnerElement();
    }
}
