package stubserver;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Vysper's c2s endpoint (as its TCPEndpoint) bound to 127.0.0.1 on a free port, with a way to cut
 * a user's connections as a broken network would or end them as the company server does.
 */
public class LoopbackEndpoint implements Endpoint {

    public static final String POLICY_NAMESPACE = "http://ejiahe.com/eim/session";

    private final String mHost;
    private ServerRuntimeContext mContext;
    private NioSocketAcceptor mAcceptor;

    public LoopbackEndpoint(String host) {
        mHost = host;
    }

    public void setServerRuntimeContext(ServerRuntimeContext context) {
        mContext = context;
    }

    public void start() throws IOException {
        mAcceptor = new NioSocketAcceptor();
        mAcceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        mAcceptor.getFilterChain().addLast("prolog", new PrologFilter());
        mAcceptor.getFilterChain().addLast("loggingFilter", new StanzaLoggingFilter());
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
            @Override
            public void sessionCreated(IoSession session) throws Exception {
                SessionStateHolder state = new SessionStateHolder();
                session.setAttribute(ATTRIBUTE_VYSPER_SESSION, new TlsSessionContext(mContext, state, session));
                session.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, state);
            }
        };
        handler.setServerRuntimeContext(mContext);
        mAcceptor.setHandler(handler);
        mAcceptor.setReuseAddress(true);
        mAcceptor.bind(new InetSocketAddress(mHost, 0));
    }

    public int port() {
        return mAcceptor.getLocalAddress().getPort();
    }

    /** Closes the user's sockets at once, without a closing stream. */
    public void drop(String username) {
        for (IoSession session : sessions(username)) {
            session.close(true);
        }
    }

    /**
     * Ends the user's sessions as the company server does on an account policy: a policy-violation
     * stream error whose last, app-specific condition element (namespace {@link #POLICY_NAMESPACE})
     * names the reason, then the closing stream.
     */
    public void end(String username, String reason) {
        Stanza condition = new StanzaBuilder(reason, POLICY_NAMESPACE).build();
        for (IoSession session : sessions(username)) {
            SessionContext context = (SessionContext) session.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION);
            // written out before the session ends: the end closes the socket at once
            session.write(new StanzaWriteInfo(ServerErrorResponses.getStreamError(StreamErrorCondition.POLICY_VIOLATION,
                    null, null, condition), false)).awaitUninterruptibly(5000);
            context.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR);
        }
    }

    private List<IoSession> sessions(String username) {
        List<IoSession> sessions = new ArrayList<IoSession>();
        for (IoSession session : mAcceptor.getManagedSessions().values()) {
            SessionContext context = (SessionContext) session.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION);
            if (context != null && context.getInitiatingEntity() != null
                    && username.equals(context.getInitiatingEntity().getNode())) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * Vysper's session gives the XML prolog, and an element left open, to whatever stanza it writes
     * first after a stream (re)opens, from any thread: an answer racing the stream header reached
     * the client as "&lt;?xml" mid-stream and broke its parser. Only the stream header gets them.
     */
    private static class PrologFilter extends IoFilterAdapter {
        @Override
        public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
            if (request.getMessage() instanceof StanzaWriteInfo) {
                StanzaWriteInfo info = (StanzaWriteInfo) request.getMessage();
                boolean header = "stream".equals(info.getStanza().getName());
                if (header != info.isWriteProlog()) {
                    request = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), header),
                            request.getFuture(), request.getDestination());
                }
            }
            next.filterWrite(session, request);
        }
    }

    /**
     * Vysper's session puts the TLS filter in while it suspends and resumes the socket's reading and
     * writing from the stanza thread. Mina 2.0.2 changes a socket's interest set without a lock, so
     * its I/O thread, flushing the stream features at that moment, could put back an interest set
     * without reading: the client's TLS handshake after the {@code <proceed/>} was never read, and
     * its login failed. The client sends nothing more until it has the {@code <proceed/>}, written
     * after the filter is in, so the socket needs no suspending.
     */
    private static class TlsSessionContext extends MinaBackedSessionContext {
        private final IoSession mSession;
        private boolean mSwitchToTls;

        TlsSessionContext(ServerRuntimeContext context, SessionStateHolder state, IoSession session) {
            super(context, state, session);
            mSession = session;
        }

        @Override
        public void switchToTLS(boolean delayed, boolean clientTls) {
            mSwitchToTls = true;
        }

        @Override
        public void write(Stanza stanza) {
            if (mSwitchToTls) {
                // the <proceed/>: it goes out unencrypted, the TLS filter takes what follows
                mSwitchToTls = false;
                mSession.getFilterChain().addFirst("sslFilter", new SslFilter(getServerRuntimeContext().getSslContext()));
                mSession.setAttribute(SslFilter.DISABLE_ENCRYPTION_ONCE, Boolean.TRUE);
                mSession.setAttribute(SslFilter.USE_NOTIFICATION, Boolean.TRUE);
            }
            super.write(stanza);
        }
    }

    public void stop() {
        mAcceptor.unbind();
        mAcceptor.dispose();
    }
}
