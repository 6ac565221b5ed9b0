package zallarex.exception;

/**
 * GFISystemException
 * A system failure: an error code, the message, a severity and whether
 * the failure is worth retrying.
 */
public class GFISystemException extends Exception {

    private int errorCode;
    private int severity;
    private boolean retryable;

    public GFISystemException(String msg) {
        super(msg);
    }

    public GFISystemException(int errorCode, String msg, int severity, boolean retryable) {
        super(msg);
        this.errorCode = errorCode;
        this.severity = severity;
        this.retryable = retryable;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSeverity() {
        return severity;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
