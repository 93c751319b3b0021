/*
 * Packet extension that serializes a jeEvent element in the message-state namespace, listing
 * processed contacts and processed message IDs. Only the two lists reach the XML. The single jid,
 * messageId, processId, isRequest and isShowInRecent values are only set and read through their
 * accessors.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 消息状态包扩展信息类
 */
public class MessageStateEvent implements PacketExtension
{
    /** NameSpace */
    public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage/state";

    /** Element */
    public static final String ELEMENT = "jeEvent";

    private boolean isRequest = false;

    /**
     * Defaults to true until setShowInRecent changes it.
     */
    private boolean isShowInRecent = true;

    private String jid;

    private String messageId;

    private String processId;

    private List<String> jids = new ArrayList<String>();

    private List<String> messageIds = new ArrayList<String>();

    /**
     * @return the jid
     */
    public String getJid()
    {
        return jid;
    }

    /**
     * @param jid
     *            the jid to set
     */
    public void setJid(String jid)
    {
        this.jid = jid;
    }

    /**
     * @return the messageId
     */
    public String getMessageId()
    {
        return messageId;
    }

    /**
     * @param messageId
     *            the messageId to set
     */
    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getProcessId()
    {
        return processId;
    }

    public void setProcessId(String processId)
    {
        this.processId = processId;
    }

    public List<String> getJids()
    {
        // Returns the live list; changes made through it appear in the next toXML call.
        return jids;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same value writes two processed
     * elements.
     */
    public void setJids(String jid)
    {
        this.jids.add(jid);
    }

    public List<String> getMessageIds()
    {
        return messageIds;
    }

    /**
     * Also appends, including duplicates, so each call adds one processed messageId element.
     */
    public void setMessageIds(String messageId)
    {
        this.messageIds.add(messageId);
    }

    public boolean isRequest()
    {
        return isRequest;
    }

    public void setRequest(boolean isRequest)
    {
        this.isRequest = isRequest;
    }

    public boolean isShowInRecent()
    {
        return isShowInRecent;
    }

    public void setShowInRecent(boolean isShowInRecent)
    {
        this.isShowInRecent = isShowInRecent;
    }

    /**
     * Writes the JID entries first and the message IDs after them: one JID "a" and one ID "m1"
     * give a with="a" element followed by a messageId="m1" element. Empty lists give an empty
     * jeEvent element.
     */
    @Override
    public String toXML()
    {
        StringBuilder buf = new StringBuilder();

        // The namespace literal matches NAMESPACE, so the two must change together.
        buf.append("<jeEvent xmlns=\"http://ejiahe.com/eim/jemessage/state\">");
        for (String jid : jids) {
            buf.append("<processed with=\"" + StringUtils.escapeForXML(jid) + "\" />");
        }
        for (String messageId : messageIds) {
            buf.append("<processed messageId=\"" + StringUtils.escapeForXML(messageId) + "\" />");
        }
        buf.append("</jeEvent>");
        return buf.toString();
    }

    @Override
    public String getElementName()
    {
        return ELEMENT;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }
}
