package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Contact;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

    private static final String TAG = "Utils";

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern HOST_NAME = Pattern.compile(
            "^(?=.*[A-Za-z])[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$");

    /**
     * Opens the chat screen for jid. type: 1 person, 2 group, 4 public account.
     */
    public static void startChat(Context context, Class<?> chatActivity, String jid, String name, int type) {
        Intent intent = new Intent(context, chatActivity);
        intent.setData(Contact.makeXmppUri(jid));
        intent.putExtra("chat_type", type);
        intent.putExtra("participant_name", name);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a business-card screen for jid (extra "jid"). */
    public static void startVcard(Context context, Class<?> vcardActivity, String jid) {
        Intent intent = new Intent(context, vcardActivity);
        intent.putExtra("jid", jid);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Appends params as an URL-encoded query to url ("?" or "&" as the url needs). */
    /** Copies in to out until in ends; closes neither. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    public static String getUrlWithParams(String url, HashMap<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        if (url.endsWith("?") || url.endsWith("&")) {
            sep = 0;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sep != 0) {
                sb.append(sep);
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Escapes text for an XML attribute or element; null gives "". */
    public static String encodeEscapeString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public static void hideKeyBoard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** True for a non-empty string of decimal digits only. */
    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Keeps only what can be dialled: digits, '+', '*', '#'. */
    public static String parsePhoneNum(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[^0-9+*#]", "");
    }

    /**
     * Text of a message sent as smiley message. Smileys travel as their text form ("/xx"), which
     * SmileyUtils.parseSmileySpans draws when the message is shown, so the body is kept as it is.
     */
    public static String parserSimleyMsg(Context context, String body) {
        return body == null ? "" : body;
    }

    /**
     * Sends iq with the given type and waits up to timeoutMs for the answer with the same packet
     * id. Returns null when no answer came in time.
     */
    public static IQ syncSendIQ(XMPPConnection connection, IQ iq, IQ.Type type, long timeoutMs) {
        iq.setType(type);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        try {
            connection.sendPacket(iq);
            return (IQ) collector.nextResult(timeoutMs);
        } finally {
            collector.cancel();
        }
    }

    /** Drops the JSON punctuation {, }, [, ] and double quotes: {"code":1} becomes code:1. */
    public static String trimJSONString(String json) {
        if (json == null) {
            return "";
        }
        return json.replaceAll("[{}\\[\\]\"]", "");
    }

    /**
     * Checks the server settings: each address given is an IPv4 address or a host name, port is
     * 1-65535. Shows a toast naming the first bad value and returns false.
     */
    public static boolean validateIPAddr(Context context, String inIp, String outIp, String port) {
        if (!isAddress(inIp) || !isAddress(outIp)) {
            Toast.makeText(context, R.string.ip_addr_invalid, Toast.LENGTH_SHORT).show();
            return false;
        }
        int portNum;
        try {
            portNum = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            portNum = -1;
        }
        if (portNum < 1 || portNum > 65535) {
            Toast.makeText(context, R.string.port_invalid, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private static boolean isAddress(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return true;
        }
        return IPV4.matcher(addr).matches() || HOST_NAME.matcher(addr).matches();
    }
}
