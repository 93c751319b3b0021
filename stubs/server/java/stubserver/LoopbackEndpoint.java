package stubserver;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Vysper's c2s endpoint (as its TCPEndpoint) bound to 127.0.0.1 on a free port, with a way to cut
 * a user's connections as a broken network would.
 */
public class LoopbackEndpoint implements Endpoint {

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
        mAcceptor.getFilterChain().addLast("loggingFilter", new StanzaLoggingFilter());
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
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
        for (IoSession session : mAcceptor.getManagedSessions().values()) {
            SessionContext context = (SessionContext) session.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION);
            if (context != null && context.getInitiatingEntity() != null
                    && username.equals(context.getInitiatingEntity().getNode())) {
                session.close(true);
            }
        }
    }

    public void stop() {
        mAcceptor.unbind();
        mAcceptor.dispose();
    }
}
