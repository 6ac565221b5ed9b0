package zallarex.exception;

/**
 * GFIExistsException
 * The object to create exists already.
 */
public class GFIExistsException extends Exception {

    public GFIExistsException(String msg) {
        super(msg);
    }
}
