package stubserver;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the stand-in's XMPP modules share: kept per server (a test finds one with {@link #of}),
 * the server context once started, the full JIDs users last asked from, and pushing
 * {@code <message type="normal"><jeEvent xmlns=NS>..</jeEvent></message>} to a user.
 */
public abstract class StubModule extends DefaultDiscoAwareModule {

    private static final Map<StubServer, Map<Class<?>, StubModule>> INSTANCES = Collections
            .synchronizedMap(new WeakHashMap<StubServer, Map<Class<?>, StubModule>>());

    protected final StubServer mServer;
    /** username to the full JID of its last request. */
    protected final Map<String, Entity> mFullJids = new ConcurrentHashMap<String, Entity>();
    protected ServerRuntimeContext mContext;

    protected StubModule(StubServer server) {
        mServer = server;
        synchronized (INSTANCES) {
            Map<Class<?>, StubModule> modules = INSTANCES.get(server);
            if (modules == null) {
                modules = new ConcurrentHashMap<Class<?>, StubModule>();
                INSTANCES.put(server, modules);
            }
            modules.put(getClass(), this);
        }
    }

    /** The module of this class of a running stand-in server, null if none. */
    protected static <T extends StubModule> T of(StubServer server, Class<T> cls) {
        Map<Class<?>, StubModule> modules = INSTANCES.get(server);
        return modules == null ? null : cls.cast(modules.get(cls));
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        mContext = serverRuntimeContext;
    }

    /** The full JID the user last asked from, else its bare JID. */
    protected Entity to(String username) {
        Entity to = mFullJids.get(username);
        return to != null ? to : mServer.jid(username);
    }

    /** {@code <message from=domain to type="normal"><jeEvent xmlns=ns>}, open for the event's elements. */
    protected StanzaBuilder event(Entity to, String ns) {
        return new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                .addAttribute("from", mServer.domain()).addAttribute("to", to.getFullQualifiedName())
                .addAttribute("type", "normal").startInnerElement("jeEvent", ns);
    }

    /** IQ handler of one namespace (the request's child element) answering get and set alike. */
    protected abstract static class NamespaceIQHandler extends DefaultIQHandler {
        protected final String mNamespace;

        protected NamespaceIQHandler(String namespace) {
            mNamespace = namespace;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, mNamespace);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return answer(stanza, session);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return answer(stanza, session);
        }

        protected abstract Stanza answer(IQStanza stanza, SessionContext session);
    }

    /** Sends the stanza; a user who is gone is no error. */
    protected void relay(Entity to, Stanza stanza) {
        try {
            mContext.getStanzaRelay().relay(to, stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (Exception e) {
            // the user is gone
        }
    }
}
