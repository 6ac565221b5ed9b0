package zallarex.security.exception;

// ---------------------------------------------------------------------------------
/** Exception thrown when a valid session is not available for the user
 * @see Throwable
 * @see Exception
 */
public class AuthenticationException extends SecurityServiceException
{
	/** Creates a new AuthenticationException with the corresponding error code */
	public AuthenticationException( int errCode ) { super(errCode, null); }
	/** Creates a new AuthenticationException with the specified detail message */
	public AuthenticationException( String msg ) { super( SecurityServiceErrorCode.AuthenticationFailed, msg ); }
	/** Creates a new AuthenticationException with the error code and detail message specified */
	public AuthenticationException( int errCode, String msg ) { super( errCode, msg ); }
}
