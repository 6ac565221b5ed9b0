package zallarex.security.exception;

/** The specified session was not known by this server. */

public class InvalidSession extends AuthenticationFailed {
	/**
	 * Caught by handlers for AuthenticationFailed as well as SecSvcException.
	 */
	public InvalidSession() { super( "InvalidSession" ); }
	public InvalidSession( java.lang.String msg ) { super ( msg ); }
}
