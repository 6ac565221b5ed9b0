package zallarex.security.exception;

/** Exception thrown when a requested change of password fails */
public class PasswordChangeException extends SecurityServiceException
{
	/** Creates a new PasswordChangeException with the specified error code */
	public PasswordChangeException(int errCode) { super(errCode, null); }
	/** Creates a new PasswordChangeException with the error code and detail message specified */
	public PasswordChangeException(int errCode , String msg) { super(errCode, msg); }
}
