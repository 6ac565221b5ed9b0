package zallarex.security.exception;

/** Exception thrown when a user attempts to execute a restricted or disallowed method
    or function */
public class PermissionDeniedException extends SecurityServiceException
{
	/** Creates a new PermissionDeniedException with the corresponding error code */
	public PermissionDeniedException() { super(SecurityServiceErrorCode.PermissionDenied, null); }
	/** Creates a new PermissionDeniedException with the specified detail message */
	public PermissionDeniedException(java.lang.String msg) { super(SecurityServiceErrorCode.PermissionDenied, msg); }
}
