package stubserver;

/** A JSON-RPC error answered as {"code":code,"message":message}. */
public class RpcError extends Exception {

    public final int code;

    public RpcError(int code, String message) {
        super(message);
        this.code = code;
    }
}
