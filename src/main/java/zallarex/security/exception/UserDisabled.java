package zallarex.security.exception;

/** user (name specified) has been disabled. */

public class UserDisabled extends SecSvcException {
	public UserDisabled() { super( "UserDisabled" ); }
	public UserDisabled( java.lang.String msg ) { super ( msg ) ; }
}
