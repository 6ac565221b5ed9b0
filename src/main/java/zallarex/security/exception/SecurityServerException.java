/*
 * Checked SecSvcException subtype that carries only a message and no root cause.
 */
package zallarex.security.exception;

public class SecurityServerException extends SecSvcException
{
	public SecurityServerException() { super( "SecurityServerException" ); }
	public SecurityServerException(java.lang.String msg) { super ( msg ) ; }
}
