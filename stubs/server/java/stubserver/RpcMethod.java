package stubserver;

import org.json.JSONObject;

/**
 * One JSON-RPC method of the stand-in's eimplugin endpoint. Return the "result" (a JSONObject,
 * JSONArray, String, Number or Boolean) or throw an {@link RpcError}.
 */
public interface RpcMethod {
    Object call(JSONObject params) throws Exception;
}
