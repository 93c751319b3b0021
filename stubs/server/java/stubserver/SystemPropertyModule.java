/*
 * Registers an IQ handler for the system-property namespace that answers a get with a result IQ
 * listing, as property elements, each key and string value of the JSON object the server returns
 * for the session's user.
 */
package stubserver;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * XMPP module (also the pattern for other areas' modules): answers
 * {@code <iq type="get"><jeExtension xmlns="http://ejiahe.com/eim/systemproperty"/></iq>} with the
 * caller's system properties: {@code <property name="..">value</property>} for each entry of the
 * data file's "systemProperties" and the user's own "properties".
 */
public class SystemPropertyModule extends StubModule {

    public static final String NAMESPACE = "http://ejiahe.com/eim/systemproperty";

    public SystemPropertyModule(StubServer server) {
        super(server);
    }

    @Override
    public String getName() {
        return "system properties";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
    }

    private class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NAMESPACE);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                SessionContext sessionContext) {
            String user = sessionContext.getInitiatingEntity().getNode();
            JSONObject props = mServer.systemProperties(user);
            StanzaBuilder builder = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(),
                    IQStanzaType.RESULT, stanza.getID()).startInnerElement("jeExtension", NAMESPACE);
            for (Iterator<String> it = props.keys(); it.hasNext();) {
                String name = it.next();
                builder.startInnerElement("property", NAMESPACE).addAttribute("name", name)
                        .addText(props.optString(name)).endInnerElement();
            }
            return builder.endInnerElement().build();
        }
    }
}
