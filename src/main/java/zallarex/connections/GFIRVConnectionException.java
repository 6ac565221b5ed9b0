package zallarex.connections;

/**
 * GFIRVConnectionException
 * A Rendezvous transport, listener or send failed.
 */
public class GFIRVConnectionException extends Exception {

    public GFIRVConnectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
