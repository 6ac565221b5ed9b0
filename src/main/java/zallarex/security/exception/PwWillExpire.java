package zallarex.security.exception;

/** The user's password will expire soon. */

public class PwWillExpire extends SecSvcWarning {
	/**
	 * A SecSvcWarning is not Throwable, so this is returned or passed, never thrown.
	 */
	public PwWillExpire() { super( "PwWillExpire" ); }
	public PwWillExpire( java.lang.String msg ) { super( msg ); }
}
