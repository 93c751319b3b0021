/*
 * Loads offline-file records from the server's data in the constructor, copying each one and
 * adding a computed timestamp, a download URL and an "offline" status, then answers XMPP traffic
 * through Handler subclasses. Receipt and archive handlers join the server's own handler
 * dictionaries, while room requests and room messages go to a component processor that is only
 * built in initialize. Each Handler fills in a missing from or to before passing the sender's bare
 * JID to its answer method. Room state is guarded by locking mRooms, and every outgoing stanza
 * goes through relay, which needs initialize to have run first.
 */
package stubserver.msg;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Messaging part of the stand-in (Vysper itself routes chat messages and keeps them for offline
 * users):
 * <ul>
 * <li>processed receipts: a {@code <message><jeEvent xmlns=".../jemessage/state"><processed
 * with=JID/></jeEvent></message>} to the server is passed on to JID as {@code <processed
 * with=SENDER/>} from the server;</li>
 * <li>archive (iq to the server, {@code <jeExtension xmlns=".../archive">}): get {@code <list type
 * with start end/>} lists the offline files between the caller and "with" (data file
 * "offlineFiles": id, from, to, name, size, ageMinutes) as {@code <file/>} items; set {@code <del>}
 * with {@code <message type with id/>} items drops archived messages from the caller's later
 * lists; set {@code <refuse id with/>} marks a file sent to the caller refused;</li>
 * <li>group chats: the component jeconference.&lt;domain&gt; keeps rooms and members
 * ({@code <jeExtension xmlns=".../chatroom"><OP room ..><member jid/>*</OP>}: rooms, room, create,
 * delete, exit, addMember, delMember, giveUpAdmin, applyAdmin, transferAdmin, setPrivileges,
 * modifyInfo; answer OP result="ok"|"fail" message, with room and member items), tells members
 * {@code <jeEvent xmlns=".../chatroom"><changed|removed|deleted room operator/></jeEvent>}, and
 * passes a groupchat message to the room on to the other members from room/&lt;sender's user
 * name&gt; with the sender's name, as type chat (a groupchat message to a bare JID is not delivered,
 * and chat ones are kept for members who are offline) ({@code <jeEvent xmlns=".../jemessage"><senderName/>});</li>
 * <li>rich items: {@link #pushRich} sends a user an {@code <item>} of
 * {@code <jeEvent xmlns=".../richmessage">} as if another user had sent it.</li>
 * </ul>
 */
public class MsgModule extends DefaultDiscoAwareModule implements Component {

    public static final String NS_STATE = "http://ejiahe.com/eim/jemessage/state";
    public static final String NS_MESSAGE = "http://ejiahe.com/eim/jemessage";
    public static final String NS_ARCHIVE = "http://ejiahe.com/eim/archive";
    public static final String NS_CHATROOM = "http://ejiahe.com/eim/chatroom";
    public static final String NS_RICH = "http://ejiahe.com/eim/richmessage";
    public static final String SUBDOMAIN = "jeconference";

    private static final Map<StubServer, MsgModule> INSTANCES = Collections.synchronizedMap(new WeakHashMap<StubServer, MsgModule>());

    private final StubServer mServer;
    private ServerRuntimeContext mContext;
    private ComponentStanzaProcessor mProcessor;
    private final List<JSONObject> mFiles = new CopyOnWriteArrayList<JSONObject>();
    /** "user|id" of archived messages a user deleted. */
    private final Set<String> mDeleted = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Map<String, Room> mRooms = Collections.synchronizedMap(new LinkedHashMap<String, Room>());
    private final AtomicInteger mRoomIds = new AtomicInteger(1000);

    static class Room {
        String jid;
        String subject = "";
        String description = "";
        String creator = "";
        String admin = "";
        boolean memberInvite = true;
        boolean memberExit = true;
        boolean confEnabled = true;
        long created = System.currentTimeMillis();
        long modified = created;
        final Set<String> members = new LinkedHashSet<String>();
    }

    public MsgModule(StubServer server) {
        mServer = server;
        INSTANCES.put(server, this);
        JSONArray files = server.data().optJSONArray("offlineFiles");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            try {
                JSONObject copy = new JSONObject(file.toString());
                copy.put("timestamp", System.currentTimeMillis() - file.optLong("ageMinutes", 60) * 60000L);
                copy.put("downloadURL", server.httpUrl() + "/eimfs/" + file.optString("id"));
                copy.put("status", "offline");
                mFiles.add(copy);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The module of a running stand-in server. */
    public static MsgModule of(StubServer server) {
        return INSTANCES.get(server);
    }

    @Override
    public String getName() {
        return "messaging";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        mContext = serverRuntimeContext;
        mProcessor = new ComponentStanzaProcessor(serverRuntimeContext);
        mProcessor.addDictionary(new NamespaceHandlerDictionary(NS_CHATROOM, new Handler("iq", false) {
            @Override
            Stanza answer(Stanza stanza, String user) {
                return roomRequest(stanza, user);
            }
        }));
        mProcessor.addHandler(new Handler("message", false) {
            @Override
            Stanza answer(Stanza stanza, String user) {
                roomMessage(stanza, user);
                return null;
            }
        });
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NS_STATE, new Handler("message", true) {
            @Override
            Stanza answer(Stanza stanza, String user) {
                receipt(stanza, user);
                return null;
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(NS_ARCHIVE, new Handler("iq", true) {
            @Override
            Stanza answer(Stanza stanza, String user) {
                return archiveRequest(stanza, user);
            }
        }));
    }

    @Override
    public String getSubdomain() {
        return SUBDOMAIN;
    }

    @Override
    public StanzaProcessor getStanzaProcessor() {
        return mProcessor;
    }

    /* ---------------- for tests ---------------- */

    /**
     * Sends toUser a rich item of itemType (sessionFile, text, image, voice, news) as if fromUser had
     * sent it; fields become child elements (for news: the one article's title, desc, url, picUrl).
     */
    public void pushRich(String fromUser, String toUser, String itemType, Map<String, String> fields) {
        StanzaBuilder b = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                .addAttribute("from", mServer.jid(fromUser).getFullQualifiedName())
                .addAttribute("to", mServer.jid(toUser).getFullQualifiedName()).addAttribute("type", "chat")
                .addAttribute("id", "rich" + mRoomIds.incrementAndGet())
                .startInnerElement("jeEvent", NS_RICH).startInnerElement("item", NS_RICH).addAttribute("type", itemType);
        if ("news".equals(itemType)) {
            b.startInnerElement("article", NS_RICH);
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            b.startInnerElement(field.getKey(), NS_RICH).addText(field.getValue()).endInnerElement();
        }
        if ("news".equals(itemType)) {
            b.endInnerElement();
        }
        b.endInnerElement().endInnerElement();
        relay(mServer.jid(toUser), b.build());
    }

    /** The room JIDs the user is a member of. */
    public List<String> roomsOf(String username) {
        List<String> jids = new ArrayList<String>();
        synchronized (mRooms) {
            for (Room room : mRooms.values()) {
                if (room.members.contains(bare(username))) {
                    jids.add(room.jid);
                }
            }
        }
        return jids;
    }

    /* ---------------- receipts ---------------- */

    private void receipt(Stanza stanza, String user) {
        XMLElement event = stanza.getFirstInnerElement();
        for (XMLElement processed : event.getInnerElementsNamed("processed")) {
            String with = processed.getAttributeValue("with");
            if (with == null || with.isEmpty()) {
                continue;
            }
            Stanza out = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                    .addAttribute("from", mServer.domain()).addAttribute("to", with).addAttribute("type", "normal")
                    .startInnerElement("jeEvent", NS_STATE).startInnerElement("processed", NS_STATE)
                    .addAttribute("with", bare(user)).endInnerElement().endInnerElement().build();
            relay(EntityImpl.parseUnchecked(with), out);
        }
    }

    /* ---------------- archive and offline files ---------------- */

    private Stanza archiveRequest(Stanza stanza, String user) {
        XMLElement op = stanza.getFirstInnerElement().getFirstInnerElement();
        String me = bare(user);
        StanzaBuilder b = result(stanza, NS_ARCHIVE, op.getName());
        if ("list".equals(op.getName())) {
            String with = op.getAttributeValue("with");
            long start = parseLong(op.getAttributeValue("start"), Long.MIN_VALUE);
            long end = parseLong(op.getAttributeValue("end"), Long.MAX_VALUE);
            b.addAttribute("result", "ok");
            for (JSONObject file : mFiles) {
                String from = bare(file.optString("from"));
                String to = bare(file.optString("to"));
                boolean between = (from.equals(me) && to.equals(with)) || (from.equals(with) && to.equals(me))
                        || with.equals(file.optString("room"));
                long time = file.optLong("timestamp");
                if (!between || time < start || time > end || mDeleted.contains(me + "|" + file.optString("id"))) {
                    continue;
                }
                JSONObject sender = mServer.findUser(file.optString("from"));
                b.startInnerElement("file", NS_ARCHIVE).addAttribute("id", file.optString("id"))
                        .addAttribute("name", file.optString("name")).addAttribute("size", file.optString("size"))
                        .addAttribute("downloadURL", file.optString("downloadURL")).addAttribute("from", from)
                        .addAttribute("senderName", sender == null ? "" : sender.optString("name"))
                        .addAttribute("timestamp", String.valueOf(time)).addAttribute("status", file.optString("status"))
                        .endInnerElement();
            }
        } else if ("del".equals(op.getName())) {
            for (XMLElement message : op.getInnerElements()) {
                mDeleted.add(me + "|" + message.getAttributeValue("id"));
            }
            b.addAttribute("result", "ok");
        } else if ("refuse".equals(op.getName())) {
            JSONObject found = null;
            for (JSONObject file : mFiles) {
                if (file.optString("id").equals(op.getAttributeValue("id")) && bare(file.optString("to")).equals(me)) {
                    found = file;
                }
            }
            if (found == null) {
                b.addAttribute("result", "fail").addAttribute("message", "文件不存在");
            } else {
                try {
                    found.put("status", "refused");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                b.addAttribute("result", "ok");
            }
        } else {
            b.addAttribute("result", "fail").addAttribute("message", "unknown operation");
        }
        return b.endInnerElement().endInnerElement().build();
    }

    /* ---------------- group chats ---------------- */

    private Stanza roomRequest(Stanza stanza, String user) {
        XMLElement op = stanza.getFirstInnerElement().getFirstInnerElement();
        String name = op.getName();
        String me = bare(user);
        StanzaBuilder b = result(stanza, NS_CHATROOM, name);
        List<Room> answer = new ArrayList<Room>();
        String failure = null;
        List<String> given = new ArrayList<String>();
        for (XMLElement member : op.getInnerElementsNamed("member")) {
            given.add(bare(member.getAttributeValue("jid")));
        }
        synchronized (mRooms) {
            Room room = mRooms.get(op.getAttributeValue("room"));
            if ("rooms".equals(name)) {
                for (Room r : mRooms.values()) {
                    if (r.members.contains(me)) {
                        answer.add(r);
                    }
                }
            } else if ("create".equals(name)) {
                room = new Room();
                room.jid = "room" + mRoomIds.incrementAndGet() + "@" + SUBDOMAIN + "." + mServer.domain();
                room.subject = value(op.getAttributeValue("subject"));
                room.creator = me;
                room.admin = me;
                room.members.add(me);
                room.members.addAll(given);
                mRooms.put(room.jid, room);
                answer.add(room);
                notifyMembers(room, "changed", me, me);
            } else if (room == null || !room.members.contains(me)) {
                failure = "不是群成员";
            } else if ("room".equals(name)) {
                answer.add(room);
            } else if ("delete".equals(name)) {
                if (!me.equals(room.admin)) {
                    failure = "只有管理员可以解散群";
                } else {
                    mRooms.remove(room.jid);
                    notifyMembers(room, "deleted", me, me);
                }
            } else if ("exit".equals(name)) {
                room.members.remove(me);
                if (me.equals(room.admin)) {
                    room.admin = "";
                }
                changed(room, me);
            } else if ("addMember".equals(name)) {
                if (!me.equals(room.admin) && !room.memberInvite) {
                    failure = "没有邀请权限";
                } else {
                    room.members.addAll(given);
                    changed(room, me);
                    answer.add(room);
                }
            } else if ("delMember".equals(name)) {
                if (!me.equals(room.admin)) {
                    failure = "只有管理员可以移除成员";
                } else {
                    for (String jid : given) {
                        if (room.members.remove(jid)) {
                            event(jid, "removed", room.jid, me);
                        }
                    }
                    changed(room, me);
                    answer.add(room);
                }
            } else if ("giveUpAdmin".equals(name) || "applyAdmin".equals(name) || "transferAdmin".equals(name)) {
                String admin = "giveUpAdmin".equals(name) ? "" : "applyAdmin".equals(name) ? me
                        : bare(op.getAttributeValue("admin"));
                boolean allowed = "applyAdmin".equals(name) ? room.admin.isEmpty() : me.equals(room.admin);
                if (!allowed || !(admin.isEmpty() || room.members.contains(admin))) {
                    failure = "无法变更管理员";
                } else {
                    room.admin = admin;
                    changed(room, me);
                    answer.add(room);
                }
            } else if ("setPrivileges".equals(name) || "modifyInfo".equals(name)) {
                if ("setPrivileges".equals(name) && !me.equals(room.admin)) {
                    failure = "只有管理员可以设置权限";
                } else {
                    if ("setPrivileges".equals(name)) {
                        room.memberInvite = "true".equals(op.getAttributeValue("memberInvite"));
                        room.memberExit = "true".equals(op.getAttributeValue("memberExit"));
                        room.confEnabled = "true".equals(op.getAttributeValue("confEnabled"));
                    } else {
                        room.subject = value(op.getAttributeValue("subject"));
                        room.description = value(op.getAttributeValue("description"));
                    }
                    changed(room, me);
                    answer.add(room);
                }
            } else {
                failure = "unknown operation";
            }
            if (failure != null) {
                b.addAttribute("result", "fail").addAttribute("message", failure);
            } else {
                b.addAttribute("result", "ok");
                for (Room r : answer) {
                    roomItems(b, r);
                }
            }
        }
        return b.endInnerElement().endInnerElement().build();
    }

    private void roomItems(StanzaBuilder b, Room room) {
        b.startInnerElement("room", NS_CHATROOM).addAttribute("jid", room.jid).addAttribute("subject", room.subject)
                .addAttribute("description", room.description).addAttribute("admin", room.admin)
                .addAttribute("creator", room.creator).addAttribute("memberInvite", String.valueOf(room.memberInvite))
                .addAttribute("memberExit", String.valueOf(room.memberExit))
                .addAttribute("confEnabled", String.valueOf(room.confEnabled))
                .addAttribute("applyAdmin", String.valueOf(room.admin.isEmpty()))
                .addAttribute("creationDate", String.valueOf(room.created))
                .addAttribute("modificationDate", String.valueOf(room.modified)).endInnerElement();
        for (String jid : room.members) {
            JSONObject user = mServer.findUser(jid.substring(0, jid.indexOf('@')));
            b.startInnerElement("member", NS_CHATROOM).addAttribute("room", room.jid).addAttribute("jid", jid)
                    .addAttribute("name", user == null ? jid : user.optString("name"))
                    .addAttribute("role", jid.equals(room.admin) ? "admin" : "member").endInnerElement();
        }
    }

    private void changed(Room room, String operator) {
        room.modified = System.currentTimeMillis();
        notifyMembers(room, "changed", operator, operator);
    }

    /** Tells every member but skip about the room. */
    private void notifyMembers(Room room, String type, String operator, String skip) {
        for (String jid : room.members) {
            if (!jid.equals(skip)) {
                event(jid, type, room.jid, operator);
            }
        }
    }

    private void event(String to, String type, String roomJid, String operator) {
        Stanza out = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                .addAttribute("from", SUBDOMAIN + "." + mServer.domain()).addAttribute("to", to)
                .addAttribute("type", "normal").startInnerElement("jeEvent", NS_CHATROOM)
                .startInnerElement(type, NS_CHATROOM).addAttribute("room", roomJid).addAttribute("operator", operator)
                .endInnerElement().endInnerElement().build();
        relay(EntityImpl.parseUnchecked(to), out);
    }

    /** A groupchat message to a room goes to its other members, from room/sender, with the sender's name. */
    private void roomMessage(Stanza stanza, String user) {
        String me = bare(user);
        Room room = mRooms.get(stanza.getTo().getBareJID().getFullQualifiedName());
        XMLElement body = first(stanza, "body");
        if (room == null || body == null || !room.members.contains(me)) {
            return;
        }
        XMLText text = body.getFirstInnerText();
        JSONObject sender = mServer.findUser(me.substring(0, me.indexOf('@')));
        List<String> members;
        synchronized (mRooms) {
            members = new ArrayList<String>(room.members);
        }
        for (String jid : members) {
            if (jid.equals(me)) {
                continue;
            }
            StanzaBuilder b = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                    .addAttribute("from", room.jid + "/" + me.substring(0, me.indexOf('@'))).addAttribute("to", jid)
                    .addAttribute("type", "chat");
            String id = stanza.getAttributeValue("id");
            if (id != null) {
                b.addAttribute("id", id);
            }
            b.startInnerElement("body", NamespaceURIs.JABBER_CLIENT).addText(text == null ? "" : text.getText())
                    .endInnerElement().startInnerElement("jeEvent", NS_MESSAGE).startInnerElement("senderName", NS_MESSAGE)
                    .addText(sender == null ? me : sender.optString("name")).endInnerElement().endInnerElement();
            relay(EntityImpl.parseUnchecked(jid), b.build());
        }
    }

    /* ---------------- helpers ---------------- */

    private static XMLElement first(Stanza stanza, String name) {
        for (XMLElement e : stanza.getInnerElements()) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    private static StanzaBuilder result(Stanza stanza, String namespace, String op) {
        return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT,
                stanza.getAttributeValue("id")).startInnerElement("jeExtension", namespace).startInnerElement(op, namespace);
    }

    private void relay(Entity to, Stanza stanza) {
        try {
            mContext.getStanzaRelay().relay(to, stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (Exception e) {
            // the receiver is gone
        }
    }

    /** user@domain for a user name or a JID. */
    private String bare(String user) {
        if (user == null) {
            return "";
        }
        if (user.contains("/")) {
            user = user.substring(0, user.indexOf('/'));
        }
        return user.contains("@") ? user : user + "@" + mServer.domain();
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** Handles the stanzas named name; user is the sender's bare JID. */
    private abstract class Handler implements StanzaHandler {
        private final String mStanzaName;
        private final boolean mServerSide;

        /** serverSide: a handler of the server's own (not of the component), also met by deliveries to users. */
        Handler(String stanzaName, boolean serverSide) {
            mStanzaName = stanzaName;
            mServerSide = serverSide;
        }

        abstract Stanza answer(Stanza stanza, String user);

        public String getName() {
            return "msg-" + mStanzaName;
        }

        public boolean verify(Stanza stanza) {
            return stanza != null && mStanzaName.equals(stanza.getName());
        }

        public boolean isSessionRequired() {
            return false;
        }

        public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext serverRuntimeContext,
                boolean isOutboundStanza, SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
            if (mServerSide && !isOutboundStanza && sessionContext != null) {
                // delivery of a stanza of this namespace to the user: pass it on to the client
                sessionContext.getResponseWriter().write(stanza);
                return new ResponseStanzaContainerImpl(null);
            }
            Entity from = stanza.getFrom();
            if (from == null && sessionContext != null) {
                from = sessionContext.getInitiatingEntity();
            }
            if (from == null) {
                return new ResponseStanzaContainerImpl(null);
            }
            if (stanza.getFrom() == null && "iq".equals(mStanzaName)) {
                stanza = StanzaBuilder.createForwardStanza(stanza, from, stanza.getTo());
            }
            if (stanza.getTo() == null) {
                stanza = StanzaBuilder.createForwardStanza(stanza, from, serverRuntimeContext.getServerEnitity());
            }
            return new ResponseStanzaContainerImpl(answer(stanza, from.getBareJID().getFullQualifiedName()));
        }
    }
}
