package zallarex.security.exception;

/** the user has requested a password change, or has never logged in before. */
public class PwMustChange extends SecSvcException
{
	/**
	 * Default message is the class name; callers may pass detail instead.
	 */
	public PwMustChange() { super( "PwMustChange" ); }
	public PwMustChange(java.lang.String msg) { super( msg ); }
}
