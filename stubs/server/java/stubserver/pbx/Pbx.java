package stubserver.pbx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the company's PBX and conference server. The app's SIP stack (lib ntxsip) connects
 * to it over a loopback socket and speaks a line protocol (see stubs/native/ntxsip.c): REGISTER
 * puts the user's SIP account on line, a call to a registered account rings that client, a call
 * to any other number is an outside line that answers after ringing (if the caller has minutes
 * left). Conferences call every member, report member status through the Notifier (the XMPP side,
 * PbxModule) and keep each user's remaining minutes.
 */
public class Pbx {

    /** Pushes a conference event to a user (XMPP user name). */
    public interface Notifier {
        void notify(String username, Event event);
    }

    /** One event: a name and its attributes (memberStatus, confStatus, confOver). */
    public static class Event {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<String, String>();

        Event(String name) {
            this.name = name;
        }

        Event put(String key, Object value) {
            attrs.put(key, String.valueOf(value));
            return this;
        }
    }

    /** A user of the PBX: SIP account and minutes. */
    public static class User {
        public final String username;
        public final String sip;
        public final String phone;
        public int localMin = 100;
        public int nationalMin = 60;
        public int internationalMin = 0;
        public boolean localEnable = true;
        public boolean nationalEnable = true;
        public boolean internationalEnable = false;
        public boolean conference = true;       // may start conferences

        User(String username, String sip, String phone) {
            this.username = username;
            this.sip = sip;
            this.phone = phone;
        }
    }

    /** A conference member as the conference server sees it. */
    public static class Member {
        public int memberId;
        public String sip = "";
        public String phone = "";
        public String name = "";
        public String mail = "";
        public String jid = "";
        public int role = 1;
        public int status = -1;
        public int error = -1;
        Leg leg;
    }

    public static class Conf {
        public String serial;
        public String confId;
        public String title;
        public String chairman;   // user name
        public String wire;
        public int type;
        public long start;
        public int status;        // 0 running, 1 scheduled, 2 over
        public int version;
        public final List<Member> members = Collections.synchronizedList(new ArrayList<Member>());
        int nextMemberId;
    }

    /** One side of a call at the PBX. */
    private static class Leg {
        final int cid;
        final Line line;          // null: an outside line
        final String number;      // the number this leg talks to (callee for the caller's leg)
        Leg peer;
        Conf conf;
        Member member;
        User payer;               // whose minutes an outside line uses
        boolean answered;
        boolean ended;
        long connectedAt;

        Leg(int cid, Line line, String number) {
            this.cid = cid;
            this.line = line;
            this.number = number;
        }
    }

    /** A registered client connection. */
    private class Line implements Runnable {
        final Socket socket;
        final OutputStream out;
        String account;

        Line(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String text;
                while ((text = in.readLine()) != null) {
                    handle(this, text.trim().split(" "));
                }
            } catch (IOException ignored) {
            } finally {
                lineClosed(this);
            }
        }
    }

    private final ServerSocket mServerSocket;
    private final ScheduledExecutorService mTimer;
    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Map<String, Line> mRegistered = new ConcurrentHashMap<String, Line>();
    private final Map<Integer, Leg> mLegs = new ConcurrentHashMap<Integer, Leg>();
    private final Map<String, Conf> mConfs = new ConcurrentHashMap<String, Conf>();
    private final List<String> mDtmf = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger mNextCid = new AtomicInteger(1);
    private final AtomicInteger mNextConf = new AtomicInteger(1);
    private volatile Notifier mNotifier;
    private final long mRingMs = 300;
    private final long mNoAnswerMs = 30000;

    public Pbx() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        mTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "pbx-timer");
                t.setDaemon(true);
                return t;
            }
        });
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try {
                        Socket s = mServerSocket.accept();
                        s.setTcpNoDelay(true);
                        Thread t = new Thread(new Line(s), "pbx-line");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "pbx-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return mServerSocket.getLocalPort();
    }

    public void setNotifier(Notifier notifier) {
        mNotifier = notifier;
    }

    public User addUser(String username, String sip, String phone) {
        User user = new User(username, sip, phone);
        mUsers.put(username, user);
        return user;
    }

    public User user(String username) {
        return mUsers.get(username);
    }

    public boolean isRegistered(String sip) {
        return mRegistered.containsKey(sip);
    }

    /** "cid:digits" of every DTMF the PBX carried, in order. */
    public List<String> dtmfLog() {
        return mDtmf;
    }

    private User userBySip(String sip) {
        for (User u : mUsers.values()) {
            if (u.sip.equals(sip)) {
                return u;
            }
        }
        return null;
    }

    /** The SIP account a number reaches inside the PBX (account or a user's mobile), or null. */
    private String internalAccount(String number) {
        for (User u : mUsers.values()) {
            if (u.sip.equals(number) || number.equals(u.phone)) {
                return u.sip;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the line protocol

    private void handle(Line line, String[] f) {
        String cmd = f[0];
        int cid = f.length > 1 && !cmd.matches("REGISTER|INVITE") && f[1].matches("-?\\d+") ? Integer.parseInt(f[1]) : -1;
        Leg leg = mLegs.get(cid);
        if ("REGISTER".equals(cmd) && f.length > 1) {
            if (userBySip(f[1]) == null) {
                line.send("REGISTERED 403");
            } else {
                line.account = f[1];
                Line old = mRegistered.put(f[1], line);
                if (old != null && old != line) {
                    old.close();
                }
                line.send("REGISTERED 200");
            }
        } else if (line.account == null) {
            line.send("FAIL 401");
        } else if ("INVITE".equals(cmd) && f.length > 1) {
            invite(line, f[1]);
        } else if (leg == null || leg.line != line || leg.ended) {
            // a late message for an ended call
        } else if ("RINGING".equals(cmd)) {
            if (leg.peer != null && leg.peer.line != null && !leg.answered) {
                leg.peer.line.send("RINGING " + leg.peer.cid);
            }
        } else if ("ANSWER".equals(cmd)) {
            answered(leg);
        } else if ("HANGUP".equals(cmd)) {
            int code = f.length > 2 ? Integer.parseInt(f[2]) : 200;
            hangup(leg, code);
        } else if ("DTMF".equals(cmd) && f.length > 2) {
            mDtmf.add(leg.cid + ":" + f[2]);
            if (leg.peer != null && leg.peer.line != null) {
                leg.peer.line.send("DTMF " + leg.peer.cid + " " + f[2]);
            }
        }
    }

    private void invite(Line line, String number) {
        final Leg caller = new Leg(mNextCid.getAndIncrement(), line, number);
        mLegs.put(caller.cid, caller);
        line.send("CALL " + caller.cid);
        String account = internalAccount(number);
        if (account != null) {
            Line target = mRegistered.get(account);
            if (target == null) {
                end(caller, 480);
                return;
            }
            Leg callee = new Leg(mNextCid.getAndIncrement(), target, line.account);
            mLegs.put(callee.cid, callee);
            caller.peer = callee;
            callee.peer = caller;
            target.send("INCOMING " + callee.cid + " " + line.account + " -1 -");
            noAnswerTimer(callee);
            return;
        }
        // an outside number
        final User payer = userBySip(line.account);
        if (payer == null || minutesFor(payer, number) <= 0) {
            end(caller, 403);
            return;
        }
        final Leg outside = new Leg(mNextCid.getAndIncrement(), null, number);
        outside.payer = payer;
        mLegs.put(outside.cid, outside);
        caller.peer = outside;
        outside.peer = caller;
        mTimer.schedule(new Runnable() {
            public void run() {
                if (!caller.ended) {
                    caller.line.send("RINGING " + caller.cid);
                }
            }
        }, 50, TimeUnit.MILLISECONDS);
        mTimer.schedule(new Runnable() {
            public void run() {
                if (!outside.ended) {
                    answered(outside);
                }
            }
        }, mRingMs, TimeUnit.MILLISECONDS);
    }

    private void noAnswerTimer(final Leg callee) {
        mTimer.schedule(new Runnable() {
            public void run() {
                if (!callee.answered && !callee.ended) {
                    if (callee.peer != null) {
                        end(callee.peer, 408);
                        callee.peer = null;
                    }
                    hangup(callee, 487);
                }
            }
        }, mNoAnswerMs, TimeUnit.MILLISECONDS);
    }

    /** The leg's party answered: both sides are connected. */
    private synchronized void answered(Leg leg) {
        if (leg.answered || leg.ended) {
            return;
        }
        long now = System.currentTimeMillis();
        leg.answered = true;
        leg.connectedAt = now;
        if (leg.line != null) {
            leg.line.send("CONNECTED " + leg.cid);
        }
        Leg peer = leg.peer;
        if (peer != null && !peer.answered) {
            peer.answered = true;
            peer.connectedAt = now;
            if (peer.line != null) {
                peer.line.send("CONNECTED " + peer.cid);
            }
        }
        if (leg.conf != null) {
            memberStatus(leg.conf, leg.member, 3, -1);
        }
    }

    /** This leg's side hangs up with code: both legs end. */
    private void hangup(Leg leg, int code) {
        Leg peer = leg.peer;
        int peerCode = code;
        if (code == 603 || code == 486) {
            peerCode = code;              // refused: the caller hears it
        } else if (!leg.answered) {
            peerCode = 487;               // cancelled before the answer
        } else {
            peerCode = 200;
        }
        // an outside number's leg (charged as it ends) ends first: the caller may ask for its minutes
        // as soon as it hears the end
        if (peer != null && peer.line == null) {
            end(peer, peerCode);
        }
        end(leg, leg.answered ? 200 : code);
        if (peer != null) {
            end(peer, peerCode);
        }
    }

    private void end(Leg leg, int code) {
        synchronized (this) {
            if (leg.ended) {
                return;
            }
            leg.ended = true;
        }
        mLegs.remove(leg.cid);
        if (leg.line != null) {
            leg.line.send("END " + leg.cid + " " + code);
        }
        if (leg.payer != null && leg.connectedAt > 0) {
            charge(leg.payer, leg.number, System.currentTimeMillis() - leg.connectedAt);
        }
        if (leg.conf != null && leg.member != null && leg.member.leg == leg) {
            leg.member.leg = null;
            if (leg.member.status != 5 && leg.conf.status == 0) {
                memberStatus(leg.conf, leg.member, 0, leg.answered ? 0 : (code == 603 || code == 486 ? 2 : 0));
            }
        }
        User callee = leg.conf != null && !leg.answered && leg.line != null ? userBySip(leg.line.account) : null;
        if (callee != null) {       // a conference call this user missed: status 10, to him only
            send(callee.username, new Event("confStatus").put("serial", leg.conf.serial)
                    .put("confId", leg.conf.confId).put("status", 10));
        }
    }

    private void lineClosed(Line line) {
        if (line.account != null) {
            mRegistered.remove(line.account, line);
        }
        for (Leg leg : new ArrayList<Leg>(mLegs.values())) {
            if (leg.line == line) {
                hangup(leg, 200);
            }
        }
    }

    // ---------------------------------------------------------------- minutes

    /** 00... international, 0... national long distance, anything else local. */
    private static int numberClass(String number) {
        return number.startsWith("00") || number.startsWith("+") ? 2 : number.startsWith("0") ? 1 : 0;
    }

    public synchronized int minutesFor(User user, String number) {
        switch (numberClass(number)) {
            case 2:
                return user.internationalEnable ? user.internationalMin : 0;
            case 1:
                return user.nationalEnable ? user.nationalMin : 0;
            default:
                return user.localEnable ? user.localMin : 0;
        }
    }

    private synchronized void charge(User user, String number, long ms) {
        int minutes = (int) ((ms + 59999) / 60000);
        switch (numberClass(number)) {
            case 2:
                user.internationalMin = Math.max(0, user.internationalMin - minutes);
                break;
            case 1:
                user.nationalMin = Math.max(0, user.nationalMin - minutes);
                break;
            default:
                user.localMin = Math.max(0, user.localMin - minutes);
                break;
        }
    }

    public synchronized void setMinutes(String username, int local, int national, int international) {
        User user = mUsers.get(username);
        user.localMin = local;
        user.nationalMin = national;
        user.internationalMin = international;
    }

    // ---------------------------------------------------------------- conferences

    /** Begins a conference of the chairman with the members (the chairman among them) and calls them. */
    public Conf makeConference(String chairman, String title, int type, List<Member> members) {
        final Conf conf = new Conf();
        int n = mNextConf.getAndIncrement();
        conf.confId = String.valueOf(n);
        conf.serial = String.valueOf(20000 + n);
        conf.wire = "95" + (1000 + n);
        conf.title = title;
        conf.type = type;
        conf.chairman = chairman;
        conf.start = System.currentTimeMillis();
        User chair = mUsers.get(chairman);
        for (Member m : members) {
            m.memberId = conf.nextMemberId++;
            m.role = chair != null && (chair.sip.equals(m.sip) || chair.sip.equals(m.phone)) ? 2 : 1;
            conf.members.add(m);
        }
        mConfs.put(conf.serial, conf);
        for (Member m : new ArrayList<Member>(conf.members)) {
            callMember(conf, m);
        }
        return conf;
    }

    public Conf conf(String serial) {
        return serial == null ? null : mConfs.get(serial);
    }

    /** Running conferences the user chairs or is a member of. */
    public List<Conf> confsOf(String username) {
        List<Conf> list = new ArrayList<Conf>();
        User user = mUsers.get(username);
        for (Conf c : mConfs.values()) {
            if (c.status == 2) {
                continue;
            }
            boolean mine = username.equals(c.chairman);
            synchronized (c.members) {
                for (Member m : c.members) {
                    mine |= user != null && (user.sip.equals(m.sip) || user.sip.equals(m.phone));
                }
            }
            if (mine) {
                list.add(c);
            }
        }
        return list;
    }

    public Member member(Conf conf, int memberId) {
        synchronized (conf.members) {
            for (Member m : conf.members) {
                if (m.memberId == memberId) {
                    return m;
                }
            }
        }
        return null;
    }

    public Member memberByNumber(Conf conf, String phone) {
        synchronized (conf.members) {
            for (Member m : conf.members) {
                if (m.phone.equals(phone) || (!m.sip.isEmpty() && m.sip.equals(phone))) {
                    return m;
                }
            }
        }
        return null;
    }

    public Member addMember(Conf conf, Member m) {
        m.memberId = conf.nextMemberId++;
        m.role = 1;
        conf.members.add(m);
        callMember(conf, m);
        return m;
    }

    /** Calls one member: a registered account rings that client, other numbers are outside lines. */
    public void callMember(final Conf conf, final Member m) {
        if (conf.status == 2) {
            return;
        }
        if (m.leg != null) {
            end(m.leg, 200);
        }
        m.error = -1;
        String account = internalAccount(m.phone);
        if (account == null && !m.sip.isEmpty() && m.sip.equals(m.phone)) {
            account = m.sip;
        }
        // a call that fails at once gets only its end notice: notices sent together may arrive
        // in any order (Vysper delivers them on a pool)
        if (account != null && mRegistered.get(account) == null) {
            memberStatus(conf, m, 0, 1);                // not on line
            return;
        }
        memberStatus(conf, m, 1, -1);
        if (account != null) {
            Line line = mRegistered.get(account);
            Leg leg = new Leg(mNextCid.getAndIncrement(), line, conf.wire);
            leg.conf = conf;
            leg.member = m;
            m.leg = leg;
            mLegs.put(leg.cid, leg);
            line.send("INCOMING " + leg.cid + " " + conf.wire + " " + m.memberId + " " + conf.serial);
            noAnswerTimer(leg);
            return;
        }
        User payer = mUsers.get(conf.chairman);
        if (payer == null || minutesFor(payer, m.phone) <= 0) {
            int cls = numberClass(m.phone);
            memberStatus(conf, m, 0, cls == 2 ? 9 : cls == 1 ? 8 : 6);   // minutes used up
            return;
        }
        final Leg leg = new Leg(mNextCid.getAndIncrement(), null, m.phone);
        leg.conf = conf;
        leg.member = m;
        leg.payer = payer;
        m.leg = leg;
        mLegs.put(leg.cid, leg);
        mTimer.schedule(new Runnable() {
            public void run() {
                answered(leg);
            }
        }, mRingMs, TimeUnit.MILLISECONDS);
    }

    /** Ends the member's leg; the member stays listed with status 0. */
    public void hangupMember(Conf conf, Member m) {
        Leg leg = m.leg;
        if (leg != null) {
            end(leg, 200);
        } else if (m.status != 0) {
            memberStatus(conf, m, 0, 0);
        }
    }

    /** Takes the member out of the conference: status 5. */
    public void removeMember(Conf conf, Member m) {
        m.status = 5;
        Leg leg = m.leg;
        m.leg = null;
        if (leg != null) {
            end(leg, 200);
        }
        conf.members.remove(m);
        memberStatus(conf, m, 5, -1);
    }

    public void setRole(Conf conf, Member m, int role) {
        m.role = role;
        memberStatus(conf, m, m.status, m.error);
    }

    /** 0 mutes everyone but the chairman, 1 lets everyone speak; conference status 3 / 4. */
    public void muteAll(Conf conf, int mode) {
        synchronized (conf.members) {
            for (Member m : conf.members) {
                if (m.role != 2) {
                    m.role = mode == 0 ? 0 : 1;
                    memberStatus(conf, m, m.status, m.error);   // each member's new role, as setRole tells it
                }
            }
        }
        confStatus(conf, mode == 0 ? 3 : 4);
    }

    /** Ends the conference: every leg hangs up, status 0 then the over notice. */
    public void finish(Conf conf) {
        if (conf.status == 2) {
            return;
        }
        conf.status = 2;
        for (Member m : new ArrayList<Member>(conf.members)) {
            if (m.leg != null) {
                end(m.leg, 200);
            }
        }
        confStatus(conf, 0);
        Event over = new Event("confOver").put("serial", conf.serial).put("confId", conf.confId)
                .put("title", conf.title).put("chairman", conf.chairman).put("start", conf.start)
                .put("end", System.currentTimeMillis());
        for (String user : recipients(conf)) {
            send(user, over);
        }
    }

    private List<String> recipients(Conf conf) {
        List<String> users = new ArrayList<String>();
        users.add(conf.chairman);
        synchronized (conf.members) {
            for (Member m : conf.members) {
                String account = internalAccount(m.phone);
                User u = account != null ? userBySip(account) : (m.sip.isEmpty() ? null : userBySip(m.sip));
                if (u != null && !users.contains(u.username)) {
                    users.add(u.username);
                }
            }
        }
        return users;
    }

    private void memberStatus(Conf conf, Member m, int status, int error) {
        if (status != 5 || m.status != 5) {
            m.status = status;
        }
        m.error = error;
        conf.version++;
        Event e = memberEvent(conf, m).put("onLine", status == 3 ? "1" : "0");
        List<String> to = recipients(conf);
        String account = internalAccount(m.phone);
        User u = account != null ? userBySip(account) : null;
        if (u != null && !to.contains(u.username)) {
            to.add(u.username);
        }
        for (String user : to) {
            send(user, e);
        }
    }

    public Event memberEvent(Conf conf, Member m) {
        return new Event("member").put("serial", conf.serial).put("memberId", m.memberId).put("sip", m.sip)
                .put("phone", m.phone).put("name", m.name).put("mail", m.mail).put("jid", m.jid)
                .put("role", m.role).put("status", m.status).put("error", m.error).put("version", conf.version);
    }

    private void confStatus(Conf conf, int status) {
        Event e = new Event("confStatus").put("serial", conf.serial).put("confId", conf.confId).put("status", status);
        for (String user : recipients(conf)) {
            send(user, e);
        }
    }

    private void send(String user, Event e) {
        Notifier notifier = mNotifier;
        if (notifier != null) {
            notifier.notify(user, e);
        }
    }

    /** The members of a conference as the list gives them, a snapshot. */
    public List<Member> members(Conf conf) {
        synchronized (conf.members) {
            return new ArrayList<Member>(conf.members);
        }
    }
}
