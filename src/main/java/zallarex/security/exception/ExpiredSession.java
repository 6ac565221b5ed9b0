package zallarex.security.exception;

/** The specified session had expired. */

public class ExpiredSession extends AuthenticationFailed {
	/**
	 * Subtype of AuthenticationFailed, so handlers for that type also catch it.
	 */
	public ExpiredSession() { super( "ExpiredSession" ); }
	public ExpiredSession( java.lang.String msg ) { super( msg ); }
}
