package zallarex.security.exception;

/** The specified session exists but had been decommissioned for some reason. */

public class RevokedSession extends AuthenticationFailed {
	/**
	 * Subtype of AuthenticationFailed, so those handlers also catch revoked sessions.
	 */
	public RevokedSession() { super( "RevokedSession" ); }
	public RevokedSession( java.lang.String msg ) { super( msg ); }
}
