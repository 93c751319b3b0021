/*
 * Stand-in for org.alexd.jsonrpc.JSONRPCParams of the android-json-rpc library (the app was built
 * against a modified copy that is not served). Only what the app's rpc/ package uses.
 */
package org.alexd.jsonrpc;

public class JSONRPCParams {

    /** JSON-RPC protocol version a client speaks. */
    public enum Versions {
        VERSION_2
    }
}
