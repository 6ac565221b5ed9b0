package zallarex.exception;

/**
 * GFITimedOutException
 * No answer came within the time limit.
 */
public class GFITimedOutException extends Exception {

    public GFITimedOutException(String msg) {
        super(msg);
    }
}
