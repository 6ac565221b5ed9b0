package zallarex.security.exception;

/** The password is not syntactically correct, try a different value. */

public class InvalidPW extends AuthenticationFailed {
	/**
	 * Caught by AuthenticationFailed handlers; the default message differs from the class name.
	 */
	public InvalidPW() { super("Invalid Password"); }
	public InvalidPW( java.lang.String msg ) { super ( msg ) ; }
}
