package zallarex.security.exception;

/** Exception thrown when a user's password has expired */
public class PasswordExpiredException extends SecurityServiceException
{
	/** Creates a new PasswordExpiredException using error code */
	public PasswordExpiredException() { super( SecurityServiceErrorCode.PermissionDenied, null ); }
	/** Creates a new PasswordExpiredException using error code; the detail message is not kept */
	public PasswordExpiredException( String msg ) { super( SecurityServiceErrorCode.PermissionDenied, null ); }
}
