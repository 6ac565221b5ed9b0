package zallarex.security.exception;

/** The user has not logged on at this time or their session has expired. */

public class NotLoggedOn extends SecSvcException {
	/**
	 * Extends SecSvcException directly, unlike the session failures under AuthenticationFailed.
	 */
	public NotLoggedOn() { super( "NotLoggedOn" ); }
	public NotLoggedOn( java.lang.String msg ) { super ( msg ); }
}
