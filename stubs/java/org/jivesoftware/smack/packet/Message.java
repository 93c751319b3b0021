/*
 * Stand-in for org.jivesoftware.smack.packet.Message of smack 3.2.1: the app was built against a
 * modified smack whose Message also offers getDirection(), isSmiley(), getStamp(), isProcessed()
 * and getContent(). Keeps every member smack's own classes use (type, subjects, bodies, thread,
 * language, toXML) and adds those five, derived from the packet:
 * getStamp() = the delay stamp a server put on a message it held (offline), else when this packet
 * object was made (i.e. sent or received), read from smackx's DelayInformation (its providers
 * parse both delay elements); getDirection() = 1 for a
 * message made here (no sender yet), 2 (Constant.SYN_MESSAGE) for a copy of the user's own message
 * from another device (sender and receiver the same user), else 0 (received); isProcessed() = the
 * server marked it as already read (it carries a jeEvent of the message-state namespace);
 * isSmiley() = false (see there); getContent() = the "content" value of an unparsed jeEvent extension, else
 * the body.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Message extends Packet {

    private Type type = Type.normal;
    private String thread = null;
    private String language;
    private final Set<Subject> subjects = new HashSet<Subject>();
    private final Set<Body> bodies = new HashSet<Body>();
    private final Date stamp = new Date();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = getMessageSubject(language);
        return subject == null ? null : subject.subject;
    }

    private Subject getMessageSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subject;
            }
        }
        return null;
    }

    public Collection<Subject> getSubjects() {
        return Collections.unmodifiableCollection(subjects);
    }

    public void setSubject(String subject) {
        if (subject == null) {
            removeSubject("");
            return;
        }
        addSubject(null, subject);
    }

    public Subject addSubject(String language, String subject) {
        language = determineLanguage(language);
        Subject messageSubject = new Subject(language, subject);
        subjects.add(messageSubject);
        return messageSubject;
    }

    public boolean removeSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subjects.remove(subject);
            }
        }
        return false;
    }

    public boolean removeSubject(Subject subject) {
        return subjects.remove(subject);
    }

    public Collection<String> getSubjectLanguages() {
        Subject defaultSubject = getMessageSubject(null);
        List<String> languages = new ArrayList<String>();
        for (Subject subject : subjects) {
            if (!subject.equals(defaultSubject)) {
                languages.add(subject.language);
            }
        }
        return Collections.unmodifiableCollection(languages);
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = getMessageBody(language);
        return body == null ? null : body.message;
    }

    private Body getMessageBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return body;
            }
        }
        return null;
    }

    public Collection<Body> getBodies() {
        return Collections.unmodifiableCollection(bodies);
    }

    public void setBody(String body) {
        if (body == null) {
            removeBody("");
            return;
        }
        addBody(null, body);
    }

    public Body addBody(String language, String body) {
        language = determineLanguage(language);
        removeBody(language);
        Body messageBody = new Body(language, body);
        bodies.add(messageBody);
        return messageBody;
    }

    public boolean removeBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return bodies.remove(body);
            }
        }
        return false;
    }

    public boolean removeBody(Body body) {
        return bodies.remove(body);
    }

    public Collection<String> getBodyLanguages() {
        Body defaultBody = getMessageBody(null);
        List<String> languages = new ArrayList<String>();
        for (Body body : bodies) {
            if (!body.equals(defaultBody)) {
                languages.add(body.language);
            }
        }
        return Collections.unmodifiableCollection(languages);
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String determineLanguage(String language) {
        language = "".equals(language) ? null : language;
        if (language == null && this.language != null) {
            return this.language;
        } else if (language == null) {
            return getDefaultLanguage();
        }
        return language;
    }

    /** 0: received from the peer; 1: made here to be sent; 2: the user's own, synced from another device. */
    public int getDirection() {
        if (getFrom() == null) {
            return 1;
        }
        if (getTo() != null && StringUtils.parseBareAddress(getFrom()).equals(StringUtils.parseBareAddress(getTo()))) {
            return 2;
        }
        return 0;
    }

    /**
     * The app's sending side marks no message as smiley: SessionManager.sendMessage sends the plain
     * body, smileys travel in it as their text form ("/微笑") and are drawn when shown. So no
     * received message carries a smiley mark.
     */
    public boolean isSmiley() {
        return false;
    }

    /** When the sender sent it, where a server held the message (its delay stamp), else when this packet was made here. */
    public Date getStamp() {
        PacketExtension delay = getExtension("delay", "urn:xmpp:delay");
        if (delay == null) {
            delay = getExtension("x", "jabber:x:delay");
        }
        return delay instanceof DelayInformation ? ((DelayInformation) delay).getStamp() : stamp;
    }

    /** Already read elsewhere: the server attached a message-state jeEvent. */
    public boolean isProcessed() {
        return getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state") != null;
    }

    /** The "content" of an unparsed jeEvent extension, else the body. */
    public String getContent() {
        for (PacketExtension extension : getExtensions()) {
            if (extension instanceof DefaultPacketExtension && "jeEvent".equals(extension.getElementName())) {
                String content = ((DefaultPacketExtension) extension).getValue("content");
                if (content != null) {
                    return content;
                }
            }
        }
        return getBody();
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append("\"");
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(language).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        Subject defaultSubject = getMessageSubject(null);
        if (defaultSubject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(defaultSubject.subject)).append("</subject>");
        }
        for (Subject subject : subjects) {
            if (!subject.equals(defaultSubject)) {
                buf.append("<subject xml:lang=\"").append(subject.language).append("\">")
                        .append(StringUtils.escapeForXML(subject.subject)).append("</subject>");
            }
        }
        Body defaultBody = getMessageBody(null);
        if (defaultBody != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(defaultBody.message)).append("</body>");
        }
        for (Body body : bodies) {
            if (!body.equals(defaultBody)) {
                buf.append("<body xml:lang=\"").append(body.language).append("\">")
                        .append(StringUtils.escapeForXML(body.message)).append("</body>");
            }
        }
        if (thread != null) {
            buf.append("<thread>").append(thread).append("</thread>");
        }
        if (type == Type.error && getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }

    public static class Subject {
        private final String subject;
        private final String language;

        private Subject(String language, String subject) {
            if (language == null || subject == null) {
                throw new NullPointerException("Language and subject cannot be null.");
            }
            this.language = language;
            this.subject = subject;
        }

        public String getLanguage() {
            return language;
        }

        public String getSubject() {
            return subject;
        }

        public int hashCode() {
            return 31 * language.hashCode() + subject.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Subject)) {
                return false;
            }
            Subject other = (Subject) obj;
            return language.equals(other.language) && subject.equals(other.subject);
        }
    }

    public static class Body {
        private final String message;
        private final String language;

        private Body(String language, String message) {
            if (language == null || message == null) {
                throw new NullPointerException("Language and body cannot be null.");
            }
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }

        public int hashCode() {
            return 31 * language.hashCode() + message.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Body)) {
                return false;
            }
            Body other = (Body) obj;
            return language.equals(other.language) && message.equals(other.message);
        }
    }

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }
}
