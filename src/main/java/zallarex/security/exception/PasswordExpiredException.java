package zallarex.security.exception;

/** Exception thrown when a user's password has expired */
public class PasswordExpiredException extends SecurityServiceException
{
	/** Creates a new PasswordExpiredException using error code */
	public PasswordExpiredException() { super( SecurityServiceErrorCode.PermissionDenied, null ); }
	/** Creates a new PasswordExpiredException using error code and the specified detail message */
	public PasswordExpiredException( String msg ) { super( SecurityServiceErrorCode.PermissionDenied, msg ); }
}
