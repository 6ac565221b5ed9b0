/*
 * Wraps calls to AuthValidator for one application id. The constructors check their arguments,
 * record the app id (and, in the three-argument form, a host url and a normalized environment),
 * then fetch a ConfigServiceAgent; invalidState ends up false only if that lookup succeeds. The
 * login methods pass a user id and password to AuthValidator, turn its security exceptions into
 * AuthenticationFailed or SecSvcException, and keep any server warning in the public warning
 * field; a successful login stores the user id and credential. getUserId, getCredentials and
 * authorizeResourceList need that stored credential, so login or authenticateUserOnly must succeed
 * first, and authorizeResourceList then replaces the credential with the one in the authorization
 * reply.
 */
package zallarex.desktop.client;

import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.ExcessiveFailedLoginAttempts;
import zallarex.security.exception.ExpiredSession;
import zallarex.security.exception.ImmedPWChangeRequired;
import zallarex.security.exception.InvalidPW;
import zallarex.security.exception.InvalidSession;
import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.PermissionDenied;
import zallarex.security.exception.PwExpired;
import zallarex.security.exception.PwMustChange;
import zallarex.security.exception.RevokedSession;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.exception.UserDisabled;
import zallarex.util.GFIStringUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class AuthAgent {
  /**
   * The static block installs log4j's basic console setup at WARN only when the root category has
   * no appenders yet, so a logging setup made elsewhere is left as it is.
   */
  static Category cat = Category.getInstance(AuthAgent.class.getName());
	static {
		if (! Category.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();    
			Category.getRoot().setPriority(Priority.WARN);
		}
	}

    /**
     * Values that getEnvironment can return; input is matched against them without regard to case.
     */
    public static final String DEV_ENV = "dev";
    public static final String UA_ENV = "ua";
    public static final String PROD_ENV = "prod";
	public static final String PPAR_ENV = "ppar";	
	
    public static final String LAUNCH_PERMISSION = "launch";
    public static final String JNDI_FACTORY ="weblogic.jndi.WLInitialContextFactory";
 
    private InitialContext initCtx = null;
    private String  myAppId = null;
    private String  myUserId = null;
    private String  myCredential = null;
    /**
     * Placeholder text kept by the single-argument constructor; only the three-argument
     * constructor replaces it.
     */
    private String  url = "????? UNKNOWN ?????";
    /**
     * Defaults to prod, which the single-argument constructor keeps because it never calls
     * getEnvironment.
     */
    private String  myEnvironment = PROD_ENV;
    private LoginAccessObject loginAccessObject = null;
    
    /**
     * Starts true, and methods guarded by it throw IllegalStateException while it is true;
     * constructors clear it after their argument checks and set it back if the ConfigServiceAgent
     * lookup throws.
     */
    private boolean invalidState = true;
    /**
     * Cleared at the start of each authentication attempt and set from the validator's warning
     * string when that string is non-empty, so it only ever describes the latest attempt.
     */
    public SecSvcWarning warning = null;
    
  ConfigServiceAgent csAgent = null;
    

    
	/**
	 * Contructor
	 * AppId = id of the calling application
     * url =  EJB host name 
     * environment example = UA, DEV or PROD
     *
	 * @throws NamingException
	 * @throws RemoteException
	 */
  
    public AuthAgent(String myAppId, String url, String environment) 
        throws javax.naming.NamingException, java.rmi.RemoteException {
        // Arguments are checked before any field is assigned, so a bad app id or url fails the
        // constructor instead of yielding an agent in invalid state.
        if ( myAppId == null || myAppId.length() <= 0  )
            throw  new java.lang.IllegalArgumentException( "Invalid parameters passed.!!!");

     	this.myAppId = myAppId;
        if ( url == null || url.length() <= 0 ) throw  new java.lang.IllegalArgumentException( "Invalid parameters passed.!!!");
        this.url = url;
        // Normalizes the environment text, for example " UA " to ua and anything unrecognized to
        // dev.
        myEnvironment = getEnvironment(environment);
        invalidState = false;
        //get configuration info from Config Service
        try {
          csAgent = ConfigServiceAgent.getInstance(myAppId);
        }
        catch(Exception e) {
          // The failure is logged and swallowed, so construction still succeeds but every guarded
          // method afterwards throws IllegalStateException.
          cat.error("Error when getting DTI properties from Config Service: " + e.getMessage());
          invalidState = true;
        }
    }
  /**
	 * Contructor
	 * AppId = id of the calling application
     * No EJB host name given.
     *
	 * @throws NamingException
	 * @throws RemoteException
	 */
  
  public AuthAgent(String myAppId) 
      throws javax.naming.NamingException, java.rmi.RemoteException {
      // Same checks and config lookup as the three-argument constructor, but url keeps its
      // placeholder and the environment stays prod.
      if ( myAppId == null || myAppId.length() <= 0  )
          throw  new java.lang.IllegalArgumentException( "Invalid parameters passed.!!!");

      this.myAppId = myAppId;
      invalidState = false;      
      //get configuration info from Config Service
      try {
        csAgent = ConfigServiceAgent.getInstance(myAppId);
      }
      catch(Exception e) {
        cat.error("Error when getting DTI properties from Config Service: " + e.getMessage());
        invalidState = true;
      }
  }  
    /**
	 * Authenticates and authorizes the user and returns the credential.
	 * @param userId
	 * @param password
     * @return credential
	 * @throws AuthenticationFailed
	 * @throws ExcessiveFailedLoginAttempts
	 * @throws UserDisabled
	 * @throws ImmedPWChangeRequired
	 * @throws PwExpired
	 * @throws PwMustChange
	 * @throws PermissionDenied
	 * @throws SecSvcException
	 * @throws GFISystemException
	 */

    public String loginGetCredential(String userId, String password)
        throws AuthenticationFailed, ExcessiveFailedLoginAttempts,
               UserDisabled, ImmedPWChangeRequired, PwExpired,
               PwMustChange, PermissionDenied,
               SecSvcException, GFISystemException 
    {

      // Authenticates without checking for empty input and without storing the user id or
      // credential; it returns the credential when the bean reports authenticated, else null.
      // getAppId still throws IllegalStateException when the agent was not initialized.
      String credential = null;
      AuthValidatorBean bean = null;

      // Reset first so a warning from an earlier attempt does not survive a call that returns
      // none.
      warning = null;
      try {
        bean = AuthValidator.authenticateAndAuthorizeByPassword(userId, password, this.getAppId());        
        if(bean != null && !GFIStringUtils.isEmpty(bean.getWarning()) ) {
          String warningString = bean.getWarning();
          cat.warn("Warning: " + warningString);
          warning = new SecSvcWarning(warningString);
        }
      }  catch (zallarex.security.exception.ExpiredSession e) {
          throw new SecSvcException(e.getMessage());
      }  catch (zallarex.security.exception.AuthenticationException e) {
            throw new AuthenticationFailed(e.getMessage());
      }  catch (zallarex.security.exception.InvalidPW e) {
            throw new AuthenticationFailed(e.getMessage());
      }  catch (zallarex.security.exception.NotFoundException e) {
            throw new AuthenticationFailed(e.getMessage());
      }  catch (zallarex.security.exception.NotLoggedInException e) {
            throw new AuthenticationFailed(e.getMessage());
      }  catch (zallarex.security.exception.InvalidSession e) {
            throw new SecSvcException(e.getMessage());
      } catch (zallarex.security.exception.RevokedSession e) {
            throw new SecSvcException(e.getMessage());
      } 
      // A null bean and an unauthenticated bean both give a null result here, not an exception.
      if( bean != null && (bean.isAuthenticated()) ) {
        credential = bean.getCredential();
      }
      
      return credential;

    }

    /**
     * On success stores the user id and credential that later calls depend on, and returns the
     * warning, which may be null.
     */
    public SecSvcWarning login(String userId, String password) 
        throws AuthenticationFailed, ExcessiveFailedLoginAttempts,
               UserDisabled, ImmedPWChangeRequired, PwExpired,
               PwMustChange, PermissionDenied,
               SecSvcException, GFISystemException {
          
          AuthValidatorBean bean = null;

          if ( invalidState )
            throw new IllegalStateException( "AuthAgent is not initialized properly");

          // Both user id and password must be non-empty by GFIStringUtils.isEmpty; otherwise
          // GFISystemException code 2 is thrown with no call to the validator.
          if( !GFIStringUtils.isEmpty(userId) && !GFIStringUtils.isEmpty(password) ) {
            warning = null;
            try {
                bean = AuthValidator.authenticateAndAuthorizeByPassword(userId, password, this.getAppId());
                if(bean != null && !GFIStringUtils.isEmpty(bean.getWarning()) ) {
                  String warningString = bean.getWarning();
                  cat.warn("Warning: " + warningString);
                  warning = new SecSvcWarning(warningString);
                }
            }  catch (zallarex.security.exception.ExpiredSession e) {
                throw new SecSvcException(e.getMessage());
            }  catch (zallarex.security.exception.AuthenticationException e) {
                  throw new AuthenticationFailed(e.getMessage());
            }  catch (zallarex.security.exception.InvalidPW e) {
                  throw new AuthenticationFailed(e.getMessage());
            }  catch (zallarex.security.exception.NotFoundException e) {
                  throw new AuthenticationFailed(e.getMessage());
            }  catch (zallarex.security.exception.NotLoggedInException e) {
                  throw new AuthenticationFailed(e.getMessage());
            }  catch (zallarex.security.exception.InvalidSession e) {
                  throw new SecSvcException(e.getMessage());			  
            } catch (zallarex.security.exception.RevokedSession f) {
                  throw new SecSvcException(f.getMessage());			  
            }     
            // Throw GFISystemException from here only if authentication failed
            if( bean != null && (bean.isAuthenticated()) ) {
              myUserId = userId;
              myCredential = bean.getCredential();
              return warning;
            } else { 
              throw new GFISystemException(2, 
                                        "There was an error in logging in", 
                                        2, 
                                        false);  
            }            
          } else {
            cat.debug("username/password not specified. Will not log in");
            throw new GFISystemException(2,
                                         "username/password not specified. Will not log in", 
                                         2, 
                                         false);  
          }
    }

  private AuthValidatorBean doLogin(String userId, String pwd) throws SecSvcException, GFISystemException {

    AuthValidatorBean bean = null;
    // Only a null user id is rejected here; an empty id or a null password goes on to the
    // validator.
    if( userId == null ) {
      cat.debug("username/password not specified. Will not log in");
      throw new GFISystemException(2,
                                         "username/password not specified. Will not log in", 
                                         2, 
                                         false);  
    }
    
      warning = null;
      try { 
        bean = AuthValidator.authenticateAndAuthorizeByPassword(userId, pwd, this.getAppId());
        if(bean != null && !GFIStringUtils.isEmpty(bean.getWarning()) ) {
          String warningString = bean.getWarning();
          cat.warn("Warning: " + warningString);
          warning = new SecSvcWarning(warningString);
        }        
      }  catch (Exception e) {
            throw new SecSvcException(e.getMessage());
      }       
      if(bean == null)
        throw new GFISystemException(2, 
                                        "There was an error in logging in", 
                                        2, 
                                        false);  
      return null;
  }

	/**
	 * Calls authenticateUserByPassword and returns the results of the authentication.
	 * @param userId
	 * @param password
	 * @return the authentication results
	 * @throws AuthenticationFailed
	 * @throws ExcessiveFailedLoginAttempts
	 * @throws UserDisabled
	 * @throws ImmedPWChangeRequired
	 * @throws PwExpired
	 * @throws PwMustChange
	 * @throws PermissionDenied
	 * @throws SecSvcException
	 * @throws GFISystemException
	 */

	public AuthValidatorBean authenticateUserOnly(String userId, String password)
			throws AuthenticationFailed, ExcessiveFailedLoginAttempts, UserDisabled, ImmedPWChangeRequired, PwExpired,
				PwMustChange, PermissionDenied, SecSvcException, GFISystemException {
		// Authenticates by password without passing the app id, so the result reflects
		// authentication alone; the whole bean is returned to the caller.
		AuthValidatorBean results = null;

		if (invalidState)
			throw new IllegalStateException("AuthAgent is not initialized properly");

		if (!GFIStringUtils.isEmpty(userId) && !GFIStringUtils.isEmpty(password)) {
			// The user id is stored before the validator call, so it changes even when
			// authentication then fails or throws.
			myUserId = userId;

			warning = null;
			try {
				results = AuthValidator.authenticateUserByPassword(userId, password);
				if (results != null && !GFIStringUtils.isEmpty(results.getWarning())) {
					String warningString = results.getWarning();
					cat.warn("Warning: " + warningString);
					warning = new SecSvcWarning(warningString);
				}
			}
			catch (zallarex.security.exception.ExpiredSession e) {
				throw new SecSvcException(e.getMessage());
			}
			catch (zallarex.security.exception.AuthenticationException e) {
				throw new AuthenticationFailed(e.getMessage());
			}
			catch (zallarex.security.exception.InvalidPW e) {
				throw new AuthenticationFailed(e.getMessage());
			}
			catch (zallarex.security.exception.NotFoundException e) {
				throw new AuthenticationFailed(e.getMessage());
			}
			catch (zallarex.security.exception.NotLoggedInException e) {
				throw new AuthenticationFailed(e.getMessage());
			}
			catch (zallarex.security.exception.InvalidSession e) {
				throw new SecSvcException(e.getMessage());
			}
			catch (zallarex.security.exception.RevokedSession f) {
				throw new SecSvcException(f.getMessage());
			}
			catch (java.lang.Exception g) {
				throw new SecSvcException(g.getMessage());
			}
			// Throw GFISystemException from here only if authentication failed
			if (results == null)
				throw new GFISystemException(2, "DTI Server is down ", 2, false);
			if (results != null && (!results.isAuthenticated()))
				throw new GFISystemException(2, "There was an error in logging in",
						2, false);
			// The credential is stored only when the returned user name, trimmed, equals userId
			// ignoring case; for example "Bob " matches "bob". On a mismatch the results are still
			// returned but myCredential keeps its earlier value, or stays null.
			if (results != null && (results.isAuthenticated()) && results.getUsername().trim().equalsIgnoreCase(userId))
				myCredential = results.getCredential();

			return results;
		} else {
			cat.debug("username/password not specified. Will not log in");
			throw new GFISystemException(2,
					"username/password not specified. Will not log in", 2, false);
		}
	}


  /**
   * Every validator call in this class takes its app id from here, so an uninitialized agent fails
   * at that point even in loginGetCredential, which has no guard of its own.
   */
  private String getAppId() {
    if ( invalidState )
                throw new IllegalStateException( "AuthAgent is not initialized properly");
    return myAppId;
  }
  
  
	/**
	 * Null or empty input gives prod; otherwise the trimmed text is compared with ua, prod and
	 * ppar ignoring case, and anything else, such as "test" or "DEV", gives dev.
	 */
	private static String getEnvironment(String environment) {
		String returningEnvironment =  PROD_ENV;
		if ( environment != null && environment.length() > 0 ) {
			environment = environment.trim();
			if ( environment.equalsIgnoreCase( UA_ENV ) ) 
				 returningEnvironment = UA_ENV;
			else if ( environment.equalsIgnoreCase( PROD_ENV ) ) 
				 returningEnvironment = PROD_ENV;
 			else if ( environment.equalsIgnoreCase( PPAR_ENV ) )
			 	 returningEnvironment = PPAR_ENV;
			else 
				returningEnvironment =  DEV_ENV;
		}
		return returningEnvironment;
	}


    public String getUserId()
			throws GFISystemException {
		if ( invalidState )
                    throw new IllegalStateException( "AuthAgent is not initialized properly");
		// Being logged in is judged by the credential, not the user id, so an id stored by a
		// failed authenticateUserOnly is not returned.
		if (myCredential == null)
			throw new GFISystemException(2, "Please login to get userId", 2, false);
        
		return myUserId;
	}

   
	/*
	Returns the credential of the logged-in user.
	Will return an error for non logged on users.
	*/
	public String getCredentials()
			throws GFISystemException {
		if ( invalidState )
			throw new IllegalStateException( "AuthAgent is not initialized properly");
		if (myCredential == null)
			throw new GFISystemException(2, "Please login to get credentials", 2, false);
        
		return myCredential;
	}

  
   /**
    * Returns the authorized subset of resourceId for actionId, or null; it requires a stored
    * credential, a non-empty list and an action id that is non-blank after trimming.
    */
   public ArrayList authorizeResourceList(ArrayList resourceId, String actionId)
      throws SecSvcException, GFISystemException {
    AuthValidatorResourceListBean results = null;
    
        if ( invalidState )
                throw new IllegalStateException( "AuthAgent is not initialized properly");
		if (myCredential == null)
			throw new GFISystemException (2, "Please login to checkPermission", 2, false);
        if ( resourceId == null || resourceId.isEmpty() )
            throw  new java.lang.IllegalArgumentException( "Invalid resourceId list passed.!!!");
        actionId = ( actionId != null) ? actionId.trim() : actionId;
        if ( actionId == null || "".equals(actionId) )
            throw  new java.lang.IllegalArgumentException( "Invalid actionId passed.!!!");
        
        // getUserId and getCredentials are called again here and below; each repeats the state and
        // login checks.
        cat.debug("Passing In: "+getUserId() + "," + resourceId.size() + "," + actionId);

        try {
            results = AuthValidator.authorizeResourceList(getUserId(), getCredentials() , resourceId, actionId);
            // The stored credential is replaced only when the reply is authorized, its trimmed
            // user name equals the stored user id ignoring case, and it carries a resource list.
            if(results != null && (results.isAuthorized()) && results.getUsername().trim().equalsIgnoreCase(getUserId().trim()) && (results.getResource() != null)) {
                myCredential = results.getCredential();
            }
        }
        catch( Exception e ) {
            // Every failure of the call is logged with its stack trace and rethrown as
            // SecSvcException, so callers see a single exception type.
            cat.error(e.getMessage(), e);
            throw new SecSvcException(e.getMessage());
        }
        // A new ArrayList is returned only when the same checks hold and the list is non-empty; an
        // authorized reply with an empty list yields null, the same as a refusal.
        if(results != null && (results.isAuthorized()) && results.getUsername().trim().equalsIgnoreCase(getUserId().trim()) && (results.getResource().size() != 0)) {
            return new ArrayList(results.getResource());
        }
        else
            return null;
    }   

	/**
	 * Returns the warning from the most recent authentication attempt, or null.
	 */
	public SecSvcWarning getWarning() {
		if ( invalidState )
			throw new IllegalStateException( "AuthAgent is not initialized properly");
      return warning;
    }


}
//end of class AuthAgent
