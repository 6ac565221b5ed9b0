package zallarex.security.exception;

/** a password is required that is different from the old password.*/
public class ImmedPWChangeRequired extends SecSvcException
{
	/**
	 * Extends SecSvcException directly, so AuthenticationFailed handlers do not catch it.
	 */
	public ImmedPWChangeRequired() { super( "ImmedPWChangeRequired" ); }
	public ImmedPWChangeRequired(java.lang.String msg) { super ( msg ) ; }
}
