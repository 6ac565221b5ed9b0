package zallarex.cache;

/**
 * GFICacheException
 * A cache cannot be filled from its source.
 */
public class GFICacheException extends Exception {

    public GFICacheException(String msg) {
        super(msg);
    }

    public GFICacheException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
