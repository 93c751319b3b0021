/*
 * Stand-in for org.alexd.jsonrpc.JSONRPCException of the android-json-rpc library (the app was
 * built against a modified copy that is not served). The message is the server's error object as
 * JSON text, e.g. {"code":605,"message":"..."}, or a plain text for transport failures.
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONRPCException(Object error) {
        super(String.valueOf(error));
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
