package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The JSON-RPC methods of login, registration and passwords (app: rpc/JSONRPCCaller), answered
 * from the data file and the server's state. Errors: 612 unknown user, 605 refused (with the
 * server's message), -32601 unknown method (done by StubServer).
 */
public class CoreRpc {

    private CoreRpc() {
    }

    public static void register(final StubServer server, Map<String, RpcMethod> rpc) {
        rpc.put("utils.client.getServerAddrConfig", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                JSONObject result = new JSONObject();
                result.put("eimfs.baseUrl", server.httpUrl() + "/eimfs");
                result.put("eimfs.baseUrlSafe", server.httpsUrl() + "/eimfs");
                result.put("xmpp.login.ip", server.host());
                result.put("xmpp.login.port", server.xmppPort());
                result.put("eim.http.port", server.httpPort());
                result.put("adjustUrlList", new JSONArray());
                return result;
            }
        });
        rpc.put("utils.client.preLogin", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                JSONObject user = server.requireUser(params.optString("key"));
                JSONObject result = new JSONObject();
                result.put("username", user.getString("username"));
                result.put("status", user.optString("status", "normal"));
                if (params.optBoolean("queryInstallation")) {
                    result.put("installation", server.data().getJSONObject("installation"));
                }
                return result;
            }
        });
        rpc.put("utils.client.searchUsername", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                JSONObject user = server.requireUser(params.optString("key"));
                JSONObject result = new JSONObject();
                result.put("username", user.getString("username"));
                result.put("status", user.optString("status", "normal"));
                result.put("name", user.optString("name"));
                return result;
            }
        });
        rpc.put("utils.client.checkPassword", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                checkStrength(server, params.optString("password"));
                return new JSONObject().put("password", "ok");
            }
        });
        rpc.put("utils.client.applyAuthCodeByAuthKey", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                String authKey = params.optString("authKey");
                boolean known = server.findUser(authKey) != null;
                if ("userRegister".equals(params.optString("type")) && known) {
                    throw new RpcError(605, "该账号已注册");
                }
                if (!"userRegister".equals(params.optString("type")) && !known) {
                    throw new RpcError(612, "用户不存在");
                }
                // The six-digit code is only kept in authCodes for checkAuthCode, and nothing here
                // sends it by the requested sendMode, although a user of a real server can only
                // enter the code once it reaches them that way.
                String code = String.format("%06d", new Random().nextInt(1000000));
                server.authCodes().put(authKey, code);
                return new JSONObject().put("authKey", authKey).put("sendMode", params.optString("sendMode"));
            }
        });
        rpc.put("utils.client.authCodeByAuthKey", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                checkAuthCode(server, params.optString("authKey"), params.optString("authCode"));
                return new JSONObject().put("authKey", params.optString("authKey")).put("valid", true);
            }
        });
        rpc.put("org.user.register", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                String phone = params.optString("phone");
                checkAuthCode(server, phone, params.optString("authCode"));
                if (server.findUser(phone) != null) {
                    throw new RpcError(605, "该账号已注册");
                }
                checkStrength(server, params.optString("password"));
                JSONObject user = new JSONObject();
                user.put("username", "u" + phone);
                user.put("password", params.optString("password"));
                user.put("name", params.optString("name"));
                user.put("phone", phone);
                user.put("status", "normal");
                server.addUser(user);
                server.authCodes().remove(phone);
                return new JSONObject().put("username", user.getString("username")).put("status", "normal");
            }
        });
        rpc.put("utils.client.modifyPwd", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                String authKey = params.optString("authKey");
                checkAuthCode(server, authKey, params.optString("authCode"));
                JSONObject user = server.requireUser(authKey);
                checkStrength(server, params.optString("password"));
                server.changePassword(user.getString("username"), params.optString("password"));
                server.authCodes().remove(authKey);
                return new JSONObject().put("username", user.getString("username"));
            }
        });
        rpc.put("utils.client.getGeneralConfig", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                JSONObject all = server.data().getJSONObject("generalConfig");
                JSONArray names = params.optJSONArray("propNames");
                JSONObject result = new JSONObject();
                for (Iterator<String> it = all.keys(); it.hasNext();) {
                    String name = it.next();
                    if (names == null || names.toString().contains("\"" + name + "\"")) {
                        result.put(name, all.get(name));
                    }
                }
                return result;
            }
        });
        rpc.put("utils.client.queryInstallation", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                return server.data().getJSONObject("installation");
            }
        });
        rpc.put("utils.client.ssoLogin", new RpcMethod() {
            public Object call(JSONObject params) throws Exception {
                String username = server.data().getJSONObject("ssoTickets").optString(params.optString("ticket"), null);
                if (username == null) {
                    throw new RpcError(605, "票据无效");
                }
                JSONObject user = server.requireUser(username);
                return new JSONObject().put("username", username).put("status", user.optString("status", "normal"));
            }
        });
    }

    /** 605 with the policy's message unless the password has 8+ characters with letters and digits. */
    static void checkStrength(StubServer server, String password) throws Exception {
        if (password.length() < 8 || !password.matches(".*[0-9].*") || !password.matches(".*[A-Za-z].*")) {
            throw new RpcError(605, server.data().getJSONObject("passwordPolicy").getString("message"));
        }
    }

    static void checkAuthCode(StubServer server, String authKey, String authCode) throws RpcError {
        String expected = server.authCodes().get(authKey);
        if (expected == null || !expected.equals(authCode)) {
            throw new RpcError(605, "验证码错误");
        }
    }
}
