package zallarex.security.exception;

/** Exception thrown when a requested change of password fails */
public class PasswordChangeException extends SecurityServiceException
{
	/** Creates a new PasswordChangeException; the error code is always PermissionDenied */
	public PasswordChangeException(int errCode) { super(SecurityServiceErrorCode.PermissionDenied, null); }
	/** Creates a new PasswordChangeException; the error code is always PermissionDenied and no detail message is kept */
	public PasswordChangeException(int errCode , String msg) { super(SecurityServiceErrorCode.PermissionDenied, null); }
}
