/*
 * A session bean that authenticates users against the WebLogic realm and checks their permissions
 * on named resources. It reports outcomes to an optional statistics service. login and
 * validateCredentials follow one sequence: open per-call authentication results in
 * SecurityServiceFactory, authenticate, read any warning or expiry from those results, then clear
 * them in a finally block. checkPermission and checkPermissionAlive look up the resource's ACL and
 * the action's permission in the realm, and prefer results recorded by the security service over
 * the ACL's own answer. The statistics getters pass StatsAdmin data through to remote clients.
 */
package zallarex.desktop.ejb.Login;

import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.ExpiredSession;
import zallarex.security.exception.NotLoggedOn;
import zallarex.security.exception.SecSvcException;
import zallarex.security.secsvc.AuthenticationResponse;
import zallarex.security.secsvc.AuthorizationResponse;
import zallarex.security.secsvc.SecUser;
import zallarex.security.secsvc.SecurityServiceFactory;
import zallarex.security.statistics.StatsAdmin;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Permission;
import java.util.HashMap;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.Realm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.security.acl.UserInfo;

public class LoginBean implements SessionBean 
{
	/**
	 * Set once in ejbCreate. The flag guards every StatsAdmin call, so when no instance exists,
	 * statistics reporting does nothing and the getters return null.
	 */
	private StatsAdmin statsAdmin= null;
	private boolean    statsAdminAvailable=false;
	/**
	 * Filled only when statistics are available. getLoginAuthorHash and getLoginAuthenHash both
	 * write to it, so it holds whichever map was fetched last.
	 */
	HashMap			   loginHash = null;
	HashMap			   msgHash   = null;    
	int				   totalLogin= 0;
	String              portNum = null;
	/**
	 * Read in checkPermission to get the container's caller principal name for statistics and
	 * logging.
	 */
	SessionContext     sc      = null;
	
	static Category cat = Category.getInstance(LoginBean.class.getName());
	
    static {
        // Adds a console appender at WARN only when the root logger has no appenders. An existing
        // log4j setup is left untouched, while this default setup drops this class's debug and
        // info lines.
        if(!cat.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            cat.getRoot().setPriority(Priority.WARN);
        }
    }    
    
  public void setSessionContext(SessionContext ctx) 
                                throws RemoteException 
	{
		sc=ctx;
  }
    
    /**
     * Standard ejb method called when the bean is activated
     */
    public void ejbActivate() {
    }
    
    /**
     * Standard ejb method which passivates the bean
     */   
    public void ejbPassivate() {        
    }
    
    /**
     * Standard ejb method which removes the instance
     */
    public void ejbRemove() {}

  /**
   * Standard ejb create method; looks up the statistics admin
   */
  public void ejbCreate()
	{
    	// initialize the StatsAdmin
		statsAdmin=StatsAdmin.getInstance();
		// StatsAdmin.getInstance may yield null; the outcome is recorded here once, not retested
		// on each call.
		if (statsAdmin != null) {
			statsAdminAvailable=true;
		}
  }
  
  //***********************************************************************
  // Methods for validating client credentials
  //***********************************************************************
  public AuthenticationResponse validateCredentials( String userId, String credStr )
	throws SecSvcException {
	  
	  // The response is built up front; below, only its warning may be filled in, and only for a
	  // SecUser.
	  AuthenticationResponse ar = new AuthenticationResponse(  credStr, null);

	// get the user logged on
    User user = Security.getCurrentUser();
	String usr=user.toString();
	
	cat.debug("Login.validateCredentials: user = " + usr + " id = " + userId );

	// authenticate the user
    try  {
		// set up for the authentication results
		SecurityServiceFactory.initAuthenticationResults();

		// authenticate the user
		UserInfo ui = Security.getUserInfo ( userId, credStr);

		// Any throwable from the realm, including runtime errors, counts as a rejected login, so
		// the finally block alone decides whether to fail.
		try	{ 
			user = Realm.authenticate(ui); 
		}
		catch (Throwable ignore) {
			user = null;
		}
		finally	{ 
			// check the results of the authentication
			if ( user == null ) {
				// Called before the generic failure so that an error recorded by the security
				// service, such as ExpiredSession, can be thrown first. AuthenticationFailed
				// follows only if this call returns.
				SecurityServiceFactory.checkAuthenticationResults ();
				throw new AuthenticationFailed ( "AuthenticationFailed");
            }
		}

		cat.debug("Login.validateCredentials: user class: " + user.getClass().getName());
        // check the results of the authentication and pass any warnings
		if (user instanceof SecUser){
			cat.debug("Login.validateCredentials: user debugHashCode: " + ((SecUser)user).debugHashCode());
			try {
				ar.warning = SecurityServiceFactory.checkAuthenticationResults ();
			} 
			catch (ExpiredSession es) {
				cat.info("Login.validateCredentials() got ExpiredSession Exception.\n",es);
				// Logged and rethrown unchanged, so an expired session is never reported as an
				// ordinary success with a warning.
				throw (es);
			}
		}
    } catch (SecSvcException exc) {
		// Each SecSvcException that reaches this catch is counted as a failed authentication for
		// the user ID, then rethrown.
		if (statsAdminAvailable)
			statsAdmin.processLoginAuthenEvent(userId,false);

		cat.info("Login.validateCredentials() got SecSvcException.\n",exc);
		throw (exc) ;
	}
    finally {
 		// clear the authentication results
 		SecurityServiceFactory.clearAuthenticationResults ();
    }
	
	// Success is counted only when no exception escaped the block above.
	if (statsAdminAvailable)
		statsAdmin.processLoginAuthenEvent(userId,true);
		
	return (ar);
  }
  
  
  //***********************************************************************
  // Methods for validating user id and password
  //***********************************************************************
  public AuthenticationResponse login( String userId, String pwd )
	throws SecSvcException {
		
		cat.info("******Login USER ID = "+userId);
		
	// Credentials are filled in below: the service's credential for a SecUser, otherwise the
	// password itself.
	AuthenticationResponse ar = new AuthenticationResponse( null, null );

	// get the user logged on
    User user = Security.getCurrentUser();
	String usr=user.toString();
	
	cat.debug("Login.login: user = " + usr + " id = " + userId );

	// authenticate the user
    try  {
		// set up for the authentication results
		SecurityServiceFactory.initAuthenticationResults();

		// authenticate the user
		UserInfo ui = Security.getUserInfo ( userId, pwd );

		try	{ 
			user = Realm.authenticate(ui); 
		}
		catch (Throwable ignore) {
			user = null;
		}
		finally	{ 
			// check the results of the authentication
			if ( user == null ) {
				SecurityServiceFactory.checkAuthenticationResults ();
				throw new AuthenticationFailed ( "AuthenticationFailed");
            }
		}

		cat.debug("Login.login: user class: " + user.getClass().getName());
        // check the results of the authentication and pass any warnings
		if (user instanceof SecUser) {
			cat.debug("Login.login: user debugHashCode: " + ((SecUser)user).debugHashCode());
			try { 
				ar.warning = SecurityServiceFactory.checkAuthenticationResults ();
			} 
			catch (ExpiredSession es) {
				cat.info("Login.validateCredentials() got ExpiredSession Exception.\n",es);
				throw (es);
			}
	
			// get the credentials
			Object c = ((SecUser)user).getCredential();
			if (c != null) {
				ar.credentials = c.toString();
			}
			else {
					throw new SecSvcException ( "Could not get Credentials !!!");
			}
		}
		else {
			// For users from other realms, the password is passed back as the credential.
			ar.credentials = pwd;
		}
		cat.debug("Login.login(): >>>>>>>>>\n");
		cat.debug("UserId = " + userId);
   } catch (SecSvcException exc) {
	   	if (statsAdminAvailable)
			statsAdmin.processLoginAuthenEvent(userId,false);
		cat.info("Login.login() got SecSvcException.\n",exc);
		// Rethrown after counting, so the caller receives the exception raised above unchanged.
		throw (exc) ;
	}
    finally {
		// clear the authentication results
		SecurityServiceFactory.clearAuthenticationResults ();
    }
	
	if (statsAdminAvailable)
		statsAdmin.processLoginAuthenEvent(userId,true);
	
	return (ar);
  } 
  
  //***********************************************************************
  // Methods for checking Permissions
  //***********************************************************************
  public AuthorizationResponse checkPermission ( String resourceId, String actionId )
	throws SecSvcException {
	String userId=null;
	AuthorizationResponse ar=null;

	// get the user logged on
    User user = Security.getCurrentUser();
	userId=user.toString();
	
	// Server identities are checked against prefixed resources. For example, user server_a asking
	// for orders is checked against server_orders, while a resource that already starts with
	// server_ is left as it is.
	if (userId.startsWith("server_") && !resourceId.startsWith("server_"))
		resourceId="server_"+resourceId;
		
	cat.debug("Login.checkPermission(): user = " + userId + " resourceId = " + resourceId + " actionId = " + actionId );

	// get the authorization results
    BasicRealm r = Security.getRealm();

		cat.debug("Login.checkPermission: user class: " + user.getClass().getName());
		if (user instanceof SecUser)
			cat.debug("Login.checkPermission: user debugHashCode: " + ((SecUser)user).debugHashCode());
		
	boolean b = false;
    Principal p = user;
	Acl acl = r.getAcl ( resourceId );
	// An unknown resource or action is answered as unauthorized without opening authorization
	// results or reporting statistics.
	if ( acl == null ) {
		cat.info("Login.checkPermission(): resourceId = " + resourceId + " not found." );
		return new AuthorizationResponse(null, false, false);
	}
	Permission perm = r.getPermission ( actionId );
	if ( perm == null )	{
		cat.info("Login.checkPermission(): actionId = " + actionId + " not found." );
		return new AuthorizationResponse(null, false, false);
	}

	// check the permission
	SecurityServiceFactory.initAuthorizationResults ();
	b = acl.checkPermission ( p, perm );
	SecurityServiceFactory.AuthorizationResults results = SecurityServiceFactory.getAuthorizationResults();
	cat.debug("SecurityServiceFactory.getAuthorizationResults() received" );
	// When the service recorded results, its isAuthorized answer replaces the ACL's return value
	// b. Only an ExpiredSession error is rethrown; other recorded errors do not affect the
	// response.
	if (results != null) {
		if ((results.getException() != null) && (results.getException() instanceof ExpiredSession)) {
			throw results.getException();
		}
		if (results.getCredential() != null)
		{
			cat.debug("results !=null & credential!=null");
			ar = new
			AuthorizationResponse(results.getCredential().toString(), results.isAuthorized(),true);
			cat.debug("response="+results.isAuthorized()+ "<<<<<<" + "****" + ">>>>>>>");
		}
		else
		{
			cat.debug("results !=null but credential=null");
			ar = new
			AuthorizationResponse(null, results.isAuthorized(),true);
			cat.debug("response="+results.isAuthorized()+ "<<<<<<" + null + ">>>>>>>");
		}
	}
	else
	{
		cat.debug("results is null use retValue");
		// With no recorded results, the plain ACL answer decides.
		ar = new
		AuthorizationResponse(null, b,false);
		cat.debug("response=false<<<<<<" + null + ">>>>>>>");
	}
	// Authorization events are recorded under the resource, as it stands after any server_ prefix,
	// and the container's caller principal name rather than the realm user string.
	if (statsAdminAvailable)
	{
		statsAdmin.processLoginAuthorEvent(resourceId,ar.isAuthorized(),
											sc.getCallerPrincipal().getName());
	}
	
		cat.info("*******USER ID = "+user);
		cat.info("*******USER ID from CTX = "+sc.getCallerPrincipal().getName());

	return (ar);
  }

  /**
   * Performs the same check as checkPermission, including the server_ prefix rule and the
   * precedence of recorded results. It reports nothing to statistics and skips the caller logging.
   */
  public AuthorizationResponse checkPermissionAlive ( String resourceId, String actionId )
	throws SecSvcException {
	String userId=null;
	AuthorizationResponse ar=null;

	// get the user logged on
    User user = Security.getCurrentUser();
	userId=user.toString();
	
	if (userId.startsWith("server_") && !resourceId.startsWith("server_"))
		resourceId="server_"+resourceId;
		
	cat.debug("Login.checkPermission(): user = " + userId + " resourceId = " + resourceId + " actionId = " + actionId );

	// get the authorization results
    BasicRealm r = Security.getRealm();

		cat.debug("Login.checkPermission: user class: " + user.getClass().getName());
		if (user instanceof SecUser)
			cat.debug("Login.checkPermission: user debugHashCode: " + ((SecUser)user).debugHashCode());
		
	boolean b = false;
    Principal p = user;
	Acl acl = r.getAcl ( resourceId );
	if ( acl == null ) {
		cat.info("Login.checkPermission(): resourceId = " + resourceId + " not found." );
		return new AuthorizationResponse(null, false, false);
	}
	Permission perm = r.getPermission ( actionId );
	if ( perm == null )	{
		cat.info("Login.checkPermission(): actionId = " + actionId + " not found." );
		return new AuthorizationResponse(null, false, false);
	}

	// check the permission
	SecurityServiceFactory.initAuthorizationResults ();
	b = acl.checkPermission ( p, perm );
	SecurityServiceFactory.AuthorizationResults results = SecurityServiceFactory.getAuthorizationResults();
	cat.debug("SecurityServiceFactory.getAuthorizationResults() received" );
	if (results != null) {
		if ((results.getException() != null) && (results.getException() instanceof ExpiredSession)) {
			throw results.getException();
		}
		if (results.getCredential() != null)
		{
			cat.debug("results !=null & credential!=null");
			ar = new
			AuthorizationResponse(results.getCredential().toString(), results.isAuthorized(),true);
			cat.debug("response="+results.isAuthorized()+ "<<<<<<" + "****" + ">>>>>>>");
		}
		else
		{
			cat.debug("results !=null but credential=null");
			ar = new
			AuthorizationResponse(null, results.isAuthorized(),true);
			cat.debug("response="+results.isAuthorized()+ "<<<<<<" + null + ">>>>>>>");
		}
	}
	else
	{
		cat.debug("results is null use retValue");
		ar = new
		AuthorizationResponse(null, b,false);
		cat.debug("response=false<<<<<<" + null + ">>>>>>>");
	}

	return (ar);
  }

  //***********************************************************************
  // Methods for logging out
  //***********************************************************************
  public void logout() throws NotLoggedOn, SecSvcException {
	String userId=null;

	// get the user logged on
    User user = Security.getCurrentUser();
	userId=user.toString();
	
	cat.debug("Login.logout: user = " + userId );
  }


	/**
	 * Refetches the authorization map from StatsAdmin on each call when it is available; otherwise
	 * returns the field, which is then still null.
	 */
	public HashMap getLoginAuthorHash()
		throws RemoteException {
				if (statsAdminAvailable)
					loginHash=statsAdmin.getLoginAuthorHash();
				return loginHash;
	}

	public HashMap getMsgSentHash()
		throws RemoteException {
				if ( statsAdminAvailable )
					msgHash = statsAdmin.getMsgSentHash();
				return msgHash;          
	}

	/**
	 * Shares loginHash with getLoginAuthorHash, so each call overwrites the map the other cached.
	 */
	public HashMap getLoginAuthenHash()
		throws RemoteException {
				if ( statsAdminAvailable )
					loginHash = statsAdmin.getLoginAuthenHash();
				return loginHash;               
	}

	/**
	 * Returns null when no StatsAdmin was found at create time; otherwise refetches the value on
	 * each call.
	 */
	public String getPortNum()
		throws RemoteException {
				if ( statsAdminAvailable )
					portNum = statsAdmin.getPortNum();
				return portNum;
	}

	public void clearAll()
		throws RemoteException {
				// Sends the ClearAll request to the statistics service; with no service this does
				// nothing.
				if ( statsAdminAvailable )
					statsAdmin.processUserRequest("ClearAll");
	}

}
