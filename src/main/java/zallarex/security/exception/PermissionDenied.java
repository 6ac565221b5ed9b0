package zallarex.security.exception;

/** Permission was denied because the user did not have sufficient authority to
perform the requested task. */

public class PermissionDenied extends SecSvcException {
	/**
	 * Unrelated to PermissionDeniedException, which extends SecurityServiceException and carries
	 * code PermissionDenied.
	 */
	public PermissionDenied() { super( "Permission Denied" ); }
	public PermissionDenied(java.lang.String msg) { super( msg ); }
}
