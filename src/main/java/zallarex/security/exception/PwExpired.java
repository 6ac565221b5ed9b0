package zallarex.security.exception;

/** The user's old password was not changed within the allowed timeframe and
therefore will not be accepted. */

public class PwExpired extends SecSvcException {
	/**
	 * Unrelated to PasswordExpiredException, which extends SecurityServiceException and carries a
	 * code.
	 */
	public PwExpired() { super( "PwExpired" ); }
	public PwExpired(java.lang.String msg) { super( msg ); }
}
