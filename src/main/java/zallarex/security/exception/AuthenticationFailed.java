package zallarex.security.exception;

/** Authentication failed because the user is not known to the application or the
specified password was incorrect. */

public class AuthenticationFailed extends SecSvcException {
	/**
	 * Default message; ExpiredSession, InvalidPW, InvalidSession, RevokedSession and UnknownUser
	 * all extend this.
	 */
	public AuthenticationFailed() { super( "Authentication Failed" ); }
	public AuthenticationFailed(java.lang.String msg){ super ( msg ) ; }
}
