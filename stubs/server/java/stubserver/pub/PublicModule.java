package stubserver.pub;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubModule;
import stubserver.StubServer;

/**
 * The public-account service, component jepublic.&lt;domain&gt;, from the data file's
 * "publicAccounts" (account = node of the jid, subscribers = usernames). Requests
 * {@code <iq type="set|get"><jeExtension xmlns="http://ejiahe.com/eim/public"><OP/></jeExtension>}:
 * accountList and accounts answer {@code <account jid name type interactive presenceEnabled iconUrl
 * iconSmallUrl description tenementId admins creationDate modificationDate/>} (a user sees the
 * accounts he subscribes to), presences answer {@code <account jid status/>}, subscribers
 * {@code <subscriber jid name/>}. Pushes (messages from the account or the service):
 * {@code <jeEvent xmlns=".../public">} with pushMessage, consultResp, accountChanged or accountDeleted.
 */
public class PublicModule extends StubModule implements Component {

    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String SUBDOMAIN = "jepublic";

    private ComponentStanzaProcessor mProcessor;

    public PublicModule(StubServer server) {
        super(server);
    }

    /** The public-account service of a running stand-in server. */
    public static PublicModule of(StubServer server) {
        return of(server, PublicModule.class);
    }

    @Override
    public String getName() {
        return "public accounts";
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        mProcessor = new ComponentStanzaProcessor(serverRuntimeContext);
        mProcessor.addDictionary(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
    }

    public String getSubdomain() {
        return SUBDOMAIN;
    }

    public StanzaProcessor getStanzaProcessor() {
        return mProcessor;
    }

    public String serviceDomain() {
        return SUBDOMAIN + "." + mServer.domain();
    }

    public String jid(String account) {
        return account + "@" + serviceDomain();
    }

    /* ---------------- state ---------------- */

    private synchronized List<JSONObject> accounts(String username) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = mServer.data().optJSONArray("publicAccounts");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject account = all.optJSONObject(i);
            if (username == null || account.optJSONArray("subscribers").toString().contains("\"" + username + "\"")) {
                list.add(account);
            }
        }
        return list;
    }

    private JSONObject account(String jid) {
        for (JSONObject account : accounts(null)) {
            if (jid(account.optString("account")).equals(jid)) {
                return account;
            }
        }
        return null;
    }

    /* ---------------- pushes ---------------- */

    /** A message of the account to one subscriber. */
    public void pushMessage(String account, String username, String text) {
        push(jid(account), username, "pushMessage", null, text);
    }

    /** The answer of a consulting account; consult=true only acknowledges the consultation. */
    public void consultAnswer(String account, String username, String text, boolean consult) {
        push(jid(account), username, "consultResp", new String[] {"consult", String.valueOf(consult)}, text);
    }

    /** Tells the subscribers that the account changed (type handed to the client's listeners). */
    public void changeAccount(String account, int type) throws Exception {
        JSONObject a = account(jid(account));
        JSONArray subscribers = a.getJSONArray("subscribers");
        for (int i = 0; i < subscribers.length(); i++) {
            StanzaBuilder b = message(serviceDomain(), subscribers.getString(i));
            b.startInnerElement("accountChanged", NAMESPACE).addAttribute("type", String.valueOf(type));
            accountElement(b, a, false).endInnerElement();
            relay(to(subscribers.getString(i)), b.endInnerElement().build());
        }
    }

    /** Deletes the account and tells its subscribers. */
    public synchronized void deleteAccount(String account) throws Exception {
        JSONArray all = mServer.data().getJSONArray("publicAccounts");
        for (int i = 0; i < all.length(); i++) {
            if (account.equals(all.getJSONObject(i).optString("account"))) {
                JSONArray subscribers = all.getJSONObject(i).getJSONArray("subscribers");
                all.remove(i);
                for (int s = 0; s < subscribers.length(); s++) {
                    push(serviceDomain(), subscribers.getString(s), "accountDeleted", new String[] {"jid", jid(account)}, null);
                }
                return;
            }
        }
    }

    private void push(String from, String username, String child, String[] attr, String content) {
        StanzaBuilder b = message(from, username).startInnerElement(child, NAMESPACE);
        if (attr != null) {
            b.addAttribute(attr[0], attr[1]);
        }
        if (content != null) {
            b.startInnerElement("content", NAMESPACE).addText(content).endInnerElement();
        }
        relay(to(username), b.endInnerElement().endInnerElement().build());
    }

    private StanzaBuilder message(String from, String username) {
        return new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT).addAttribute("from", from)
                .addAttribute("to", to(username).getFullQualifiedName()).addAttribute("type", "normal")
                .addAttribute("id", "pub" + System.nanoTime()).startInnerElement("jeEvent", NAMESPACE);
    }

    private StanzaBuilder accountElement(StanzaBuilder b, JSONObject a, boolean withStatus) {
        b.startInnerElement("account", NAMESPACE).addAttribute("jid", jid(a.optString("account")));
        for (String name : new String[] {"name", "type", "interactive", "presenceEnabled", "iconUrl", "iconSmallUrl",
                "description", "tenementId", "admins", "creationDate", "modificationDate"}) {
            if (a.has(name)) {
                b.addAttribute(name, a.optString(name));
            }
        }
        if (withStatus) {
            b.addAttribute("status", a.optString("status", "0"));
        }
        return b.endInnerElement();
    }

    /* ---------------- requests ---------------- */

    private class Handler extends NamespaceIQHandler {
        Handler() {
            super(NAMESPACE);
        }

        @Override
        protected Stanza answer(IQStanza stanza, SessionContext session) {
            Entity from = stanza.getFrom() != null || session == null ? stanza.getFrom() : session.getInitiatingEntity();
            String username = from.getNode();
            mFullJids.put(username, from);
            XMLElement request;
            try {
                request = stanza.getSingleInnerElementsNamed("jeExtension").getFirstInnerElement();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String op = request.getName();
            StanzaBuilder b = StanzaBuilder.createIQStanza(EntityImpl.parseUnchecked(serviceDomain()), from,
                    IQStanzaType.RESULT, stanza.getID()).startInnerElement("jeExtension", NAMESPACE)
                    .startInnerElement(op, NAMESPACE);
            List<String> asked = new ArrayList<String>();
            for (XMLElement account : request.getInnerElements()) {
                asked.add(account.getAttributeValue("jid"));
            }
            if ("subscribers".equals(op)) {
                JSONObject a = account(request.getAttributeValue("jid"));
                JSONArray subscribers = a == null ? new JSONArray() : a.optJSONArray("subscribers");
                for (int i = 0; i < subscribers.length(); i++) {
                    JSONObject user = mServer.findUser(subscribers.optString(i));
                    b.startInnerElement("subscriber", NAMESPACE)
                            .addAttribute("jid", mServer.jid(subscribers.optString(i)).getFullQualifiedName())
                            .addAttribute("name", user == null ? "" : user.optString("name")).endInnerElement();
                }
            } else {
                for (JSONObject a : accounts(username)) {
                    if (asked.isEmpty() || asked.contains(jid(a.optString("account")))) {
                        accountElement(b, a, "presences".equals(op));
                    }
                }
            }
            return b.endInnerElement().endInnerElement().build();
        }
    }
}
