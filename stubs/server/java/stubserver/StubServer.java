package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.Module;
import org.apache.vysper.xmpp.cryptography.TLSContextFactory;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the company server (Openfire with the "eimplugin"), run in-process on 127.0.0.1 on
 * free ports:
 * <ul>
 * <li>XMPP c2s (Vysper, {@link LoopbackEndpoint}): accounts from data.json, offline messages kept, STARTTLS then SASL PLAIN; the XMPP domain is the
 * host, 127.0.0.1, so the certificate's name matches it;</li>
 * <li>JSON-RPC 2.0 over HTTPS at /plugins/eimplugin/jsonrpc, errors {"code":N,"message":..};</li>
 * <li>plain HTTP: /eimfs/&lt;name&gt; stores (POST/PUT) and serves (GET) files.</li>
 * </ul>
 * TLS uses the build's keystore: system property stubserver.keystore, else javax.net.ssl.trustStore
 * (surefire names the same file), password "changeit".
 * <p>
 * To add to it: an XMPP module (see SystemPropertyModule) is one line in {@link #modules()}; JSON-RPC
 * methods are one line in {@link #registerRpc()} (a class with a static register(server, map) like
 * CoreRpc); an HTTP handler is one line in {@link #registerHttp()}.
 */
public class StubServer {

    public static final String RPC_PATH = "/plugins/eimplugin/jsonrpc";

    private final String mHost = "127.0.0.1";
    private JSONObject mData;
    private XMPPServer mXmpp;
    private AccountManagement mAccounts;
    private HttpsServer mHttps;
    private HttpServer mHttp;
    private LoopbackEndpoint mEndpoint;

    /** JSON-RPC methods by name; a test may remove one to play an older server (-32601). */
    public final Map<String, RpcMethod> rpc = new ConcurrentHashMap<String, RpcMethod>();
    /** Files served under /eimfs/ by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> mAuthCodes = new ConcurrentHashMap<String, String>();

    /* ---------------- registration: one line each ---------------- */

    /** XMPP modules besides Vysper's own (roster, disco, offline storage). */
    protected List<Module> modules() {
        List<Module> list = new ArrayList<Module>();
        list.add(new SystemPropertyModule(this));
        list.add(new stubserver.pbx.PbxModule(this));
        list.add(new stubserver.contacts.ContactsModule(this));
        list.add(new stubserver.msg.MsgModule(this));
        list.add(new stubserver.pub.PublicModule(this));
        list.add(new stubserver.pub.AppModule(this));
        list.add(new org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule());
        return list;
    }

    protected void registerRpc() {
        CoreRpc.register(this, rpc);
    }

    protected void registerHttp() {
        mHttp.createContext("/eimfs/", new FileHandler());
    }

    /* ---------------- life cycle ---------------- */

    public StubServer start() throws Exception {
        SSLContext ssl = sslContext();

        mHttp = HttpServer.create(new InetSocketAddress(mHost, 0), 0);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttps = HttpsServer.create(new InetSocketAddress(mHost, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mData = loadData();

        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        // messages to users who are offline wait here for their next login, stamped with the time
        // they came (XEP-0203), as on a real server
        registry.add(new MemoryOfflineStorageProvider() {
            @Override
            protected void storeStanza(Stanza stanza) {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                super.storeStanza(StanzaBuilder.createClone(stanza, true, null)
                        .startInnerElement("delay", NamespaceURIs.URN_XMPP_DELAY)
                        .addAttribute("from", domain()).addAttribute("stamp", utc.format(new Date()))
                        .endInnerElement().build());
            }
        });
        mAccounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            mAccounts.addUser(jid(user.getString("username")), user.getString("password"));
        }
        mXmpp = new XMPPServer(mHost);
        mEndpoint = new LoopbackEndpoint(mHost);
        mXmpp.addEndpoint(mEndpoint);
        mXmpp.setStorageProviderRegistry(registry);
        mXmpp.setTLSCertificateInfo(new FileInputStream(keystore()), "changeit");
        mXmpp.start();
        // Vysper hands stanzas to a pool of threads, so a session's stanzas could be handled out of
        // the order they came in: one thread keeps them in order
        Field pool = QueuedStanzaProcessor.class.getDeclaredField("executor");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(mXmpp.getServerRuntimeContext().getStanzaProcessor());
        executor.setCorePoolSize(1);
        executor.setMaximumPoolSize(1);
        final SSLContext xmppTls = tls12(ssl);
        ((DefaultServerRuntimeContext) mXmpp.getServerRuntimeContext()).setTlsContextFactory(new TLSContextFactory() {
            public SSLContext getSSLContext() {
                return xmppTls;
            }
        });
        for (Module module : modules()) {
            mXmpp.addModule(module);
        }

        registerRpc();
        mHttps.createContext(RPC_PATH, new RpcHandler());
        registerHttp();
        mHttp.start();
        mHttps.start();
        return this;
    }

    public void stop() {
        if (mXmpp != null) {
            mXmpp.stop();
        }
        if (mHttps != null) {
            mHttps.stop(0);
        }
        if (mHttp != null) {
            mHttp.stop(0);
        }
    }

    /**
     * Cuts the user's XMPP connections without a closing stream, as a broken network would: the
     * client sees a read error and its reconnection starts.
     */
    public void dropConnections(String username) {
        mEndpoint.drop(username);
    }

    /**
     * Ends the user's XMPP sessions for an account policy, one of "password-changed",
     * "account-deleted", "account-limited", "company-deleted", "company-limited",
     * "resource-deleted" (see {@link LoopbackEndpoint#end}).
     */
    public void endSessions(String username, String reason) {
        mEndpoint.end(username, reason);
    }

    /* ---------------- accessors for tests and modules ---------------- */

    public String host() {
        return mHost;
    }

    /** The XMPP domain: the host, as the certificate names it. */
    public String domain() {
        return mHost;
    }

    public int xmppPort() {
        return mEndpoint.port();
    }

    public int httpsPort() {
        return mHttps.getAddress().getPort();
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    public String httpUrl() {
        return "http://" + mHost + ":" + httpPort();
    }

    public String httpsUrl() {
        return "https://" + mHost + ":" + httpsPort();
    }

    public HttpServer http() {
        return mHttp;
    }

    public XMPPServer xmpp() {
        return mXmpp;
    }

    /** data.json with ${http} replaced by the plain HTTP server's base URL. */
    public JSONObject data() {
        return mData;
    }

    /** Auth codes "sent by SMS", by auth key (phone number or mail). */
    public Map<String, String> authCodes() {
        return mAuthCodes;
    }

    public EntityImpl jid(String username) {
        return EntityImpl.parseUnchecked(username + "@" + domain());
    }

    /** The user whose username, phone or email is key; null if none. */
    public synchronized JSONObject findUser(String key) {
        JSONArray users = mData.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (key.equals(user.optString("username")) || key.equals(user.optString("phone"))
                    || key.equals(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    /** As findUser, but an unknown key is the 612 error. */
    public JSONObject requireUser(String key) throws RpcError {
        JSONObject user = findUser(key);
        if (user == null) {
            throw new RpcError(612, "用户不存在");
        }
        return user;
    }

    public synchronized void addUser(JSONObject user) throws Exception {
        mAccounts.addUser(jid(user.getString("username")), user.getString("password"));
        mData.getJSONArray("users").put(user);
    }

    public synchronized void changePassword(String username, String password) throws Exception {
        mAccounts.changePassword(jid(username), password);
        findUser(username).put("password", password);
    }

    /** The data file's "systemProperties" overlaid with the user's "properties". */
    public JSONObject systemProperties(String username) {
        JSONObject props = new JSONObject();
        try {
            JSONObject all = mData.optJSONObject("systemProperties");
            JSONObject user = findUser(username);
            for (JSONObject source : new JSONObject[] {all, user == null ? null : user.optJSONObject("properties")}) {
                if (source != null) {
                    for (java.util.Iterator<String> it = source.keys(); it.hasNext();) {
                        String name = it.next();
                        props.put(name, source.get(name));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return props;
    }

    /* ---------------- internals ---------------- */

    private JSONObject loadData() throws Exception {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        String text = new String(readAll(in), "UTF-8").replace("${http}", httpUrl());
        return new JSONObject(text);
    }

    private static File keystore() {
        String path = System.getProperty("stubserver.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("stand-in server keystore not found: set -Dstubserver.keystore");
        }
        return new File(path);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(keystore());
        try {
            store.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The context with its engines held to TLS 1.2: Vysper's SslFilter (mina 2.0.2) leaves a TLS 1.3
     * handshake unfinished until the client writes again, so smack's connect would wait out its
     * timeout after STARTTLS and log in without the server's SASL mechanisms.
     */
    private static SSLContext tls12(final SSLContext context) {
        return new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return context.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return context.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                SSLEngine engine = context.createSSLEngine();
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return engine;
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                SSLEngine engine = context.createSSLEngine(host, port);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return engine;
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return context.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return context.getClientSessionContext();
            }
        }, context.getProvider(), context.getProtocol()) {
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** JSON-RPC 2.0: {"id","method","params"} in, {"jsonrpc":"2.0","id",result|error} out. */
    private class RpcHandler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject response = new JSONObject();
            try {
                response.put("jsonrpc", "2.0");
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                response.put("id", request.opt("id"));
                RpcMethod method = rpc.get(request.optString("method"));
                try {
                    if (method == null) {
                        throw new RpcError(-32601, "Method not found");
                    }
                    JSONObject params = request.optJSONObject("params");
                    Object result = method.call(params != null ? params : new JSONObject());
                    response.put("result", result == null ? JSONObject.NULL : result);
                } catch (RpcError e) {
                    response.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
                } catch (Exception e) {
                    response.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e)));
                }
            } catch (Exception e) {
                try {
                    response.put("error", new JSONObject().put("code", -32700).put("message", "Parse error"));
                } catch (Exception ignored) {
                    // cannot happen with a plain string
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes("UTF-8"));
        }
    }

    /** /eimfs/name: POST or PUT stores the body, GET returns it (404 if unknown). */
    private class FileHandler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            String name = exchange.getRequestURI().getPath().substring("/eimfs/".length());
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] body = files.get(name);
                if (body == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", body);
                }
            } else {
                files.put(name, readAll(exchange.getRequestBody()));
                send(exchange, 200, "application/json", ("{\"url\":\"" + httpUrl() + "/eimfs/" + name + "\"}").getBytes("UTF-8"));
            }
        }
    }
}
