/*
 * Stand-in for org.alexd.jsonrpc.JSONRPCClient of the android-json-rpc library (the app was built
 * against a modified copy that is not served; that copy has registerScheme). JSON-RPC over HTTP(S)
 * with HttpURLConnection: call() POSTs {"jsonrpc":"2.0","id":n,"method":..,"params":{..}} and
 * returns the "result" member; an "error" member is thrown as JSONRPCException whose message is
 * the error object's JSON text. HTTPS trusts what the JVM trusts (javax.net.ssl.trustStore).
 */
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each call opens a new HttpURLConnection, using the connect timeout and the read timeout, posts
 * one request and reads the whole reply. For status 400 and up the reply is read from the error
 * body, so a JSON-RPC error sent with an HTTP error status still reaches call(). Request ids come
 * from one counter shared by every client. A port registered for the URI's scheme is used only
 * when the URI names no port.
 */
public class JSONRPCClient {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mUri;
    private final Map<String, Integer> mSchemePorts = new HashMap<String, Integer>();
    private int mConnectionTimeout = 15000;
    private int mSoTimeout = 15000;

    private JSONRPCClient(String uri, JSONRPCParams.Versions version) {
        mUri = uri;
    }

    public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
        return new JSONRPCClient(uri, version);
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setSoTimeout(int timeout) {
        mSoTimeout = timeout;
    }

    /** Port used for URIs of this scheme that name no port themselves. */
    public void registerScheme(String scheme, int port) {
        mSchemePorts.put(scheme.toLowerCase(), port);
    }

    /** Calls method with named params; returns the "result" member (JSONObject, JSONArray, String, Number, Boolean). */
    public Object call(String method, JSONObject params) throws JSONRPCException {
        JSONObject request = new JSONObject();
        try {
            request.put("id", sNextId.getAndIncrement());
            request.put("method", method);
            request.put("params", params != null ? params : new JSONObject());
            request.put("jsonrpc", "2.0");
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON request", e);
        }
        String answer = post(request.toString());
        JSONObject response;
        try {
            response = new JSONObject(answer);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        }
        if (response.has("error") && !response.isNull("error")) {
            throw new JSONRPCException(response.opt("error"));
        }
        return response.opt("result");
    }

    private String post(String body) throws JSONRPCException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url().openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mSoTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new JSONRPCException("HTTP status " + status);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (IOException e) {
            throw new JSONRPCException("IO error: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private URL url() throws IOException {
        URI uri = URI.create(mUri);
        Integer port = uri.getScheme() == null ? null : mSchemePorts.get(uri.getScheme().toLowerCase());
        if (uri.getPort() < 0 && port != null) {
            return new URL(uri.getScheme(), uri.getHost(), port, uri.getRawPath()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        }
        return uri.toURL();
    }
}
