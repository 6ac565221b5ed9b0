/*
 * Remote contract for the Login bean: authentication that returns credentials and warnings,
 * permission checks on resource and action names, logout, and read access to login statistics.
 * Security failures arrive as SecSvcException subtypes, separate from RemoteException transport
 * errors.
 */
package zallarex.desktop.ejb.Login;

import zallarex.security.exception.NotLoggedOn;
import zallarex.security.exception.SecSvcException;
import zallarex.security.secsvc.AuthenticationResponse;
import zallarex.security.secsvc.AuthorizationResponse;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface LoginRemote extends EJBObject
{
	AuthenticationResponse validateCredentials( String userId, String credStr)
							throws SecSvcException, RemoteException;

	AuthenticationResponse login( String userId, String pwd )
							throws SecSvcException, RemoteException;

	AuthorizationResponse checkPermission ( String resourceId, String actionId )
							throws SecSvcException, RemoteException;

	/**
	 * Gives the same answer as checkPermission but leaves no entry in the authorization
	 * statistics.
	 */
	AuthorizationResponse checkPermissionAlive ( String resourceId, String actionId )
							throws SecSvcException, RemoteException;

	void logout()
		throws NotLoggedOn, SecSvcException, RemoteException;

	/**
	 * The statistics getters return null when the server has no statistics service.
	 */
	HashMap getLoginAuthorHash()
		throws RemoteException;
	HashMap getMsgSentHash()
		throws RemoteException;
	HashMap getLoginAuthenHash()
		throws RemoteException;
	String getPortNum()
		throws RemoteException;
	void clearAll()
		throws RemoteException;

}
