package zallarex.security.exception;

/** Exception thrown when a requested item was not found
 * @see Throwable
 * @see Exception
 */
public class NotFoundException extends SecurityServiceException
{
	/** Creates a new NotFoundException with a detail message */
	public NotFoundException( String msg ) { super( msg ); }
	/** Creates a new NotFoundException using a default detail message */
	public NotFoundException() { super( "Resource Not Found." ); }
}
