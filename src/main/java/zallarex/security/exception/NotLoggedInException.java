package zallarex.security.exception;

/** Exception thrown when a user is not logged in
 * @see Throwable
 * @see Exception
 */
public class NotLoggedInException extends SecurityServiceException
{
	/** Constructs an exception with a standard message */
	public NotLoggedInException() { super( "Not logged in" ); }
}
