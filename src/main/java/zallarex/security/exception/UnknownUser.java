package zallarex.security.exception;

/** the userName passed does not exist. */

public class UnknownUser extends AuthenticationFailed {
	public UnknownUser() { super( "UnknownUser" ); }
	public UnknownUser( java.lang.String msg ) { super ( msg ) ; }
}
