package stubserver.pbx;

import org.apache.vysper.xml.fragment.XMLElement;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubModule;
import stubserver.StubServer;

/**
 * XMPP side of the PBX stand-in ({@link Pbx}). Two namespaces, each
 * {@code <iq><jeExtension xmlns=NS><OP attr=../>}:
 * <ul>
 * <li>http://ejiahe.com/eim/ntx, get: {@code ntxInfo} (own SIP account, PBX host and port, sip
 * code, conference right), {@code availMinute} (remaining minutes);</li>
 * <li>http://ejiahe.com/eim/conference, set: makeConference, addMember, delMember, editMember,
 * hangupMember, setSpeak, muteAll, finish, callBack; get: confList, confMembers. Members are
 * {@code <member sip phone name mail jid newPhone/>} children.</li>
 * </ul>
 * The answer repeats OP with result="ok" or result="fail" and message. Conference events reach
 * users as {@code <message><jeEvent xmlns=".../conference"><member|confStatus|confOver/></jeEvent>}.
 * Users' SIP accounts: the data file's "sip", else 8001, 8002, ... in the order of "users".
 */
public class PbxModule extends StubModule implements Pbx.Notifier {

    public static final String NS_NTX = "http://ejiahe.com/eim/ntx";
    public static final String NS_CONF = "http://ejiahe.com/eim/conference";

    private final Pbx mPbx;

    public PbxModule(StubServer server) {
        super(server);
        try {
            mPbx = new Pbx();
        } catch (IOException e) {
            throw new IllegalStateException("PBX socket", e);
        }
        mPbx.setNotifier(this);
    }

    /** The PBX of a running stand-in server. */
    public static Pbx pbx(StubServer server) {
        return of(server, PbxModule.class).mPbx;
    }

    @Override
    public String getName() {
        return "pbx";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NS_NTX, new Handler(NS_NTX)));
        dictionary.add(new NamespaceHandlerDictionary(NS_CONF, new Handler(NS_CONF)));
    }

    /** The PBX user of an XMPP user, made from the data file on first use. */
    private synchronized Pbx.User user(String username) {
        Pbx.User user = mPbx.user(username);
        if (user != null) {
            return user;
        }
        JSONArray users = mServer.data().optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (username.equals(u.optString("username"))) {
                user = mPbx.addUser(username, u.optString("sip", String.valueOf(8001 + i)), u.optString("phone"));
                JSONObject min = u.optJSONObject("minutes");
                if (min != null) {
                    mPbx.setMinutes(username, min.optInt("local"), min.optInt("national"), min.optInt("international"));
                }
                return user;
            }
        }
        return null;
    }

    /** Loads every user of the data file, so calls to a user not logged in yet find the account. */
    private void loadUsers() {
        JSONArray users = mServer.data().optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            user(users.optJSONObject(i).optString("username"));
        }
    }

    public void notify(String username, Pbx.Event event) {
        if (mContext == null) {
            return;
        }
        Entity to = to(username);
        StanzaBuilder b = event(to, NS_CONF);
        element(b, event.name, event.attrs).endInnerElement();
        relay(to, b.build());
    }

    private static StanzaBuilder element(StanzaBuilder b, String name, Map<String, String> attrs) {
        b.startInnerElement(name, NS_CONF);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            b.addAttribute(a.getKey(), a.getValue() == null ? "" : a.getValue());
        }
        return b.endInnerElement();
    }

    private static String attr(XMLElement e, String name) {
        String v = e.getAttributeValue(name);
        return v == null ? "" : v;
    }

    private static int intAttr(XMLElement e, String name, int def) {
        try {
            return Integer.parseInt(attr(e, name));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static Pbx.Member member(XMLElement e) {
        Pbx.Member m = new Pbx.Member();
        m.sip = attr(e, "sip");
        m.phone = attr(e, "phone");
        m.name = attr(e, "name");
        m.mail = attr(e, "mail");
        m.jid = attr(e, "jid");
        if (m.phone.isEmpty()) {
            m.phone = m.sip;
        }
        return m;
    }

    private static Map<String, String> confAttrs(Pbx.Conf c) {
        Map<String, String> a = new java.util.LinkedHashMap<String, String>();
        a.put("serial", c.serial);
        a.put("confId", c.confId);
        a.put("title", c.title);
        a.put("chairman", c.chairman);
        a.put("start", String.valueOf(c.start));
        a.put("status", String.valueOf(c.status));
        a.put("type", String.valueOf(c.type));
        a.put("wire", c.wire);
        return a;
    }

    /** The answer to one request: attributes of OP and its children. */
    private static class Reply {
        final Map<String, String> attrs = new java.util.LinkedHashMap<String, String>();
        final List<Pbx.Event> children = new ArrayList<Pbx.Event>();

        Reply fail(String message) {
            attrs.put("result", "fail");
            attrs.put("message", message);
            return this;
        }
    }

    private Reply perform(String username, XMLElement op) {
        Reply r = new Reply();
        r.attrs.put("result", "ok");
        String name = op.getName();
        Pbx.User me = user(username);
        loadUsers();
        if (me == null) {
            return r.fail("无通话权限");
        }
        if ("ntxInfo".equals(name)) {
            r.attrs.put("sip", me.sip);
            r.attrs.put("host", mPbx.host());
            r.attrs.put("port", String.valueOf(mPbx.port()));
            r.attrs.put("code", "");
            r.attrs.put("conference", String.valueOf(me.conference));
            return r;
        }
        if ("availMinute".equals(name)) {
            r.attrs.put("localEnable", String.valueOf(me.localEnable));
            r.attrs.put("local", String.valueOf(me.localMin));
            r.attrs.put("nationalEnable", String.valueOf(me.nationalEnable));
            r.attrs.put("national", String.valueOf(me.nationalMin));
            r.attrs.put("internationalEnable", String.valueOf(me.internationalEnable));
            r.attrs.put("international", String.valueOf(me.internationalMin));
            return r;
        }
        if ("makeConference".equals(name)) {
            List<Pbx.Member> members = new ArrayList<Pbx.Member>();
            for (XMLElement e : op.getInnerElementsNamed("member")) {
                members.add(member(e));
            }
            if (members.isEmpty()) {
                return r.fail("会议成员为空");
            }
            Pbx.Conf c = mPbx.makeConference(username, attr(op, "title"), intAttr(op, "type", 0), members);
            r.attrs.putAll(confAttrs(c));
            return r;
        }
        if ("confList".equals(name)) {
            for (Pbx.Conf c : mPbx.confsOf(username)) {
                Pbx.Event e = new Pbx.Event("conf");
                e.attrs.putAll(confAttrs(c));
                r.children.add(e);
            }
            return r;
        }
        Pbx.Conf conf = mPbx.conf(attr(op, "serial"));
        if (conf == null || conf.status == 2) {
            return r.fail("会议已结束");
        }
        boolean chair = username.equals(conf.chairman);
        if ("confMembers".equals(name)) {
            r.attrs.putAll(confAttrs(conf));
            for (Pbx.Member m : mPbx.members(conf)) {
                r.children.add(mPbx.memberEvent(conf, m));
            }
            return r;
        }
        if ("callBack".equals(name)) {
            for (XMLElement e : op.getInnerElementsNamed("member")) {
                Pbx.Member wanted = member(e);
                Pbx.Member m = mPbx.memberByNumber(conf, wanted.phone);
                if (m == null) {
                    m = mPbx.addMember(conf, wanted);
                } else {
                    mPbx.callMember(conf, m);
                }
            }
            return r;
        }
        if ("hangupMember".equals(name)) {
            Pbx.Member m = mPbx.member(conf, intAttr(op, "memberId", -1));
            if (m == null || (!chair && !me.sip.equals(m.sip) && !me.sip.equals(m.phone))) {
                return r.fail("无权操作");
            }
            mPbx.hangupMember(conf, m);
            return r;
        }
        if (!chair) {
            return r.fail("只有主持人可以操作");
        }
        if ("addMember".equals(name)) {
            for (XMLElement e : op.getInnerElementsNamed("member")) {
                mPbx.addMember(conf, member(e));
            }
        } else if ("delMember".equals(name)) {
            for (XMLElement e : op.getInnerElementsNamed("member")) {
                Pbx.Member m = mPbx.memberByNumber(conf, member(e).phone);
                if (m != null) {
                    mPbx.removeMember(conf, m);
                }
            }
        } else if ("editMember".equals(name)) {
            for (XMLElement e : op.getInnerElementsNamed("member")) {
                Pbx.Member m = mPbx.memberByNumber(conf, member(e).phone);
                if (m == null) {
                    return r.fail("成员不存在");
                }
                m.phone = attr(e, "newPhone");
                mPbx.callMember(conf, m);
            }
        } else if ("setSpeak".equals(name)) {
            Pbx.Member m = mPbx.member(conf, intAttr(op, "memberId", -1));
            if (m == null) {
                return r.fail("成员不存在");
            }
            mPbx.setRole(conf, m, "1".equals(attr(op, "speak")) ? 1 : 0);
        } else if ("muteAll".equals(name)) {
            mPbx.muteAll(conf, intAttr(op, "mode", 1));
        } else if ("finish".equals(name)) {
            mPbx.finish(conf);
        } else {
            return r.fail("unknown request " + name);
        }
        return r;
    }

    private class Handler extends NamespaceIQHandler {
        Handler(String namespace) {
            super(namespace);
        }

        @Override
        protected Stanza answer(IQStanza stanza, SessionContext session) {
            Entity from = stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
            String username = session.getInitiatingEntity().getNode();
            if (from.getResource() != null) {
                mFullJids.put(username, from);
            }
            XMLElement ext = stanza.getFirstInnerElement();
            XMLElement op = ext == null ? null : ext.getFirstInnerElement();
            StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT,
                    stanza.getID()).startInnerElement("jeExtension", mNamespace);
            if (op != null) {
                Reply r = perform(username, op);
                b.startInnerElement(op.getName(), mNamespace);
                for (Map.Entry<String, String> a : r.attrs.entrySet()) {
                    b.addAttribute(a.getKey(), a.getValue() == null ? "" : a.getValue());
                }
                for (Pbx.Event child : r.children) {
                    element(b, child.name, child.attrs);
                }
                b.endInnerElement();
            }
            return b.endInnerElement().build();
        }
    }

}
