package stubserver.pub;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import stubserver.StubModule;
import stubserver.StubServer;

/**
 * The apps of the data file's "apps" (each with its tenement "tid"; url "broadcast" = the
 * tenement's public accounts): {@code <iq type="get"><jeExtension xmlns="http://ejiahe.com/eim/app"/></iq>}
 * answers {@code <app id tid name desc icon url modification clientType sort color/>} per app.
 * Also pushes the "installation" record as a new version:
 * {@code <message><jeEvent xmlns="http://ejiahe.com/eim/version"><version/><downloadUrl/><updateType/><updateObject/><updateItems><item/></updateItems></jeEvent>}.
 */
public class AppModule extends StubModule {

    public static final String NAMESPACE = "http://ejiahe.com/eim/app";
    public static final String NS_VERSION = "http://ejiahe.com/eim/version";

    public AppModule(StubServer server) {
        super(server);
    }

    public static AppModule of(StubServer server) {
        return of(server, AppModule.class);
    }

    @Override
    public String getName() {
        return "apps";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
    }

    /** Pushes the data file's "installation" to the user as the server's new version. */
    public void pushVersion(String username) throws Exception {
        JSONObject installation = mServer.data().getJSONObject("installation");
        Entity to = to(username);
        StanzaBuilder b = event(to, NS_VERSION);
        text(b, "version", installation.optString("version"));
        text(b, "downloadUrl", installation.optString("downloadURL"));
        text(b, "updateType", installation.optString("extControl"));
        text(b, "updateObject", "android");
        b.startInnerElement("updateItems", NS_VERSION);
        JSONArray log = installation.optJSONArray("versionLog");
        for (int i = 0; log != null && i < log.length(); i++) {
            text(b, "item", log.optString(i));
        }
        b.endInnerElement().endInnerElement();
        mContext.getStanzaRelay().relay(to, b.build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    private static void text(StanzaBuilder b, String name, String value) {
        b.startInnerElement(name, NS_VERSION).addText(value).endInnerElement();
    }

    private class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NAMESPACE);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                SessionContext sessionContext) {
            Entity from = stanza.getFrom() != null ? stanza.getFrom() : sessionContext.getInitiatingEntity();
            mFullJids.put(sessionContext.getInitiatingEntity().getNode(), from);
            StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT,
                    stanza.getID()).startInnerElement("jeExtension", NAMESPACE);
            JSONArray apps = mServer.data().optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                b.startInnerElement("app", NAMESPACE);
                for (String name : new String[] {"id", "tid", "name", "desc", "icon", "url", "modification",
                        "clientType", "sort", "color"}) {
                    if (app.has(name)) {
                        b.addAttribute(name, app.optString(name));
                    }
                }
                b.endInnerElement();
            }
            return b.endInnerElement().build();
        }
    }
}
