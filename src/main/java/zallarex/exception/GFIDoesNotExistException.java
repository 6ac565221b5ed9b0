package zallarex.exception;

/**
 * GFIDoesNotExistException
 * A looked-up object does not exist.
 */
public class GFIDoesNotExistException extends Exception {

    public GFIDoesNotExistException(String msg) {
        super(msg);
    }
}
