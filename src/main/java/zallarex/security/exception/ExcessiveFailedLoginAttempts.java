package zallarex.security.exception;

/** the user identified number of failed login attempts are greater than the 
    excessiveFailedLoginAttempts preference. */
public class ExcessiveFailedLoginAttempts extends SecSvcException
{
	/**
	 * Default message is the class name itself, with no spaces.
	 */
	public ExcessiveFailedLoginAttempts() { super( "ExcessiveFailedLoginAttempts" ); }
	public ExcessiveFailedLoginAttempts(java.lang.String msg)  { super ( msg ) ; }
}
