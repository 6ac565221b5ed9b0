/*
 * Gives a desktop client a single sign-on session with a remote security service. Constructors fix
 * the application id, server URL and environment, and load settings through ConfigServiceAgent.
 * The login methods authenticate with either a password or a saved credential string, then write
 * that string to a per-user file so a later process can log in without a password. After login,
 * checkPermission asks about resource/action pairs, a background daemon thread periodically renews
 * the credential, and logout and destroy end the session. The user id, the credential, the
 * invalidState flag that gates the public getters, and a LoginAccessObject bound to a JNDI context
 * are shared across these steps, so calls must run constructor, then login, then permission
 * checks.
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
import zallarex.security.exception.SecurityServerException;
import zallarex.security.exception.UserDisabled;
import zallarex.security.secsvc.AuthenticationResponse;
import zallarex.security.secsvc.AuthorizationResponse;
import zallarex.security.util.Base64;
import zallarex.util.GFIStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
Desktop Thick Client (ST & DTI) Application uses the API exposed in this class for Single Sign-On capability
<p>
Exposes login-logout, authenticate (see if client is logged in) & authorize (check permission)
 */

public class SSOAgent {
    /**
     * Shared by every SSOAgent instance. The static block below runs once per class load, so the
     * console fallback is installed at most once.
     */
    static Category cat = Category.getInstance(SSOAgent.class.getName());

    static {
      //Fall back to a basic console configuration when log4j has not been configured
      if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
        BasicConfigurator.configure();
        Category.getRoot().setPriority(Priority.WARN);
      }
    }

    //@TODO Make this very configurable
    static int KEEP_SESSION_ALIVE_INTERVAL = 10;  //Default

    /**
     * Each constructor sets this to the config-service instance for the app id; it stays null when
     * that lookup throws.
     */
    ConfigServiceAgent csAgent = null;
    /**
     * System property read by getEnvironment: when gfidti.environment is empty and this property
     * is 'true', no default environment is chosen.
     */
    public final static String USE_CONFIG_SERVICE = "use.config.service";

    /**
     * JNDI context behind loginAccessObject; validateCredentials and doLogin replace it, and
     * releaseLoginAccessObject closes it.
     */
    private InitialContext initCtx = null;
    /**
     * Placeholder until a constructor stores the caller's id; every constructor rejects a null or
     * empty id with IllegalArgumentException first.
     */
    private String myAppId = "????? UNKNOWN ?????";
    /**
     * Sent to AuthValidator as the resource in the login calls and compared, trimmed and
     * case-insensitively, with the resource echoed back in the results.
     */
    public String getAppId () {
      if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
      return myAppId;
    }
    /**
     * Provider URL for every JNDI context built here; the single-argument constructor keeps this
     * placeholder when the config service has no gfidti.communication.url.
     */
    private String url = "????? UNKNOWN ?????";
    /**
     * Overwritten by getEnvironment in every constructor; it names the credential file and picks
     * the change-password fallback in the login methods.
     */
    private String myEnvironment = "prod";
    //This variable is used to figure out if the name of the credential file has environment-name embedded or not
    private boolean environmentPassedIn = true;
    //This is passed in to help create unique credential files
       private String myCredentialFilePrependTxt = "";
    /**
     * Filled by getSecurityParameter on first use and prefixed to the user id before encoding, so
     * login() refuses a stored string whose decoded prefix lacks this account's value.
     */
    private String securityParameter = null;
    /**
     * Set only after a login path succeeds; read by getUserId, isServerLogin and the renewal
     * thread.
     */
    private String myUserId = null;
    /**
     * Gated on myCredential rather than myUserId, so it throws GFISystemException code 2 whenever
     * no credential is held, for example after logout.
     */
    public String getUserId () throws GFISystemException {
      if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
      if (myCredential == null)
        throw new GFISystemException (2,
                                   "Please login to get userId", 2,false);
      return myUserId;
    }
    /**
     * The live session credential, where null means not logged in. The login paths and the renewal
     * thread write it; logout clears it.
     */
    private String myCredential = null;
    private String internalCredential = null;
    /**
     * Builds the string that storeCredentials persists and login() parses back: the encoded
     * security parameter plus user id, a colon, then the raw credential. Example: user.name jdoe,
     * user alice and credential XYZ give the encoding of 'jdoeDTIalice' followed by ':XYZ'.
     */
    public String getCredentials() throws GFISystemException {
      if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
      if (myCredential == null)
        throw new GFISystemException (2,
                                   "Please login to get Credentials", 2,false);
      return Base64.encodeWithSubstitution(getSecurityParameter() + myUserId, ":", "***")+":"+myCredential;
    }
    /**
     * Bound by validateCredentials and doLogin. checkPermissionHelper needs it, so it is usable
     * only after the credential constructor or a server_ password login.
     */
    private LoginAccessObject loginAccessObject = null;
    /**
     * Starts true, so an agent that failed setup is unusable. Constructors clear it, a failed
     * config-service lookup sets it again, and after destroy sets it no method clears it.
     */
    private boolean invalidState=true;
    /**
     * Cleared by a non-empty unique identifier or by a server_ login; while it is true, the first
     * successful login starts the renewal thread.
     */
    private boolean keepSessionActive=true;
    /**
     * Keeps a repeated login on the same agent from starting a second renewal thread.
     */
    private boolean keepSessionActiveStarted=false;
    private Runnable runnable = null;
    private Thread t = null;

    public final static String DEV_ENV   = "dev";
    public final static String UA_ENV = "ua";
    public final static String PROD_ENV = "prod";
    public final static String PPAR_ENV = "ppar";

    /**
     * Action checked against the application id itself before a credential-constructed or server_
     * session is accepted.
     */
    public final static String LAUNCH_PERMISSION= "launch";
    /**
     * System property naming the credential file's directory; login() and storeCredentials both
     * fail with GFISystemException code 1 when it is unset.
     */
    public final static String CREDENTIAL_FILE_DIR_PROP = "gfidti.home";

    /**
     * When set, login() takes the credential string from this property instead of the file; the
     * value must have the colon-separated form that getCredentials produces.
     */
    public final static String CREDENTIAL_PROP = "gfidti.credential";

    /**
     * Initial context factory class placed in every JNDI environment built here.
     */
    public final static String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    /**
     * Reset to null at the start of each login and filled from the service's warning text, so it
     * describes only the latest login.
     */
    public SecSvcWarning warning = null;
    public SecSvcWarning getWarning () {
      if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
      return warning;
    }

    /**
     * Per-environment change-password fallbacks; the login methods use them only when the config
     * service has no gfidti.change.password.url.
     */
    public static String chPwdUrlDev=" https://sso-dev.example/siteminderagent/pwcgi/smpwservicescgi.exe?SMAUTHREASON=34&TARGET=http://portal-dev.example:20728";
    public static String chPwdUrlUA = " https://sso-stg.example/siteminderagent/pwcgi/smpwservicescgi.exe?SMAUTHREASON=34&TARGET=http://portal-stg.example:20728";
    public static String chPwdUrlProd=" https://portal.example/siteminderagent/pwcgi/smpwservicescgi.exe?SMAUTHREASON=34&TARGET=https://portal.example/portal";
    /**
     * Static, so the value chosen by any agent's login is seen by all agents. It keeps the dev
     * fallback until a login receives a password-expiry warning.
     */
    public static String chPwdUrl =chPwdUrlDev;

/*** This constructor is used when both url and uniqueIdentifier are passed in**/
  public SSOAgent (String _appId, String _url, String _uniqueIdentifier) throws NamingException,RemoteException {
    if ((_appId == null) || (_appId.length() <= 0)) {
      throw new java.lang.IllegalArgumentException ("Invalid parameters passed.!!!");
    }
    myAppId = _appId;
    if ((_url == null) || (_url.length() <= 0)) {
      throw new java.lang.IllegalArgumentException ("Invalid parameters passed.!!!");
    }
    url = _url;
    //Set the property so the ConfigService Agent can pick it up
    System.setProperty("gfidti.communication.url",_url);
    // A missing or empty value sets environmentPassedIn to false, which drops the environment from
    // the credential file name; getEnvironment still maps the value for myEnvironment.
    String environment = System.getProperty("gfidti.environment");
    System.out.println ("environment= " + environment);
    if (GFIStringUtils.isEmpty(environment)) {
      this.environmentPassedIn = false;
    }

    myEnvironment = getEnvironment(environment);
    // Cleared before the config lookup, so a failure in that lookup is the only thing here that
    // sets it back to true.
    invalidState = false;

    try {
      long startTime = System.currentTimeMillis();
      long stopTime = System.currentTimeMillis();
      // Any exception is logged and marks the agent invalid instead of failing construction; the
      // gated methods then throw IllegalStateException.
      csAgent = ConfigServiceAgent.getInstance(myAppId);
      stopTime = System.currentTimeMillis();
      System.out.println ("ConfigDataProvider done: " + (stopTime-startTime) + " milliseconds");
    } catch (Exception e) {
      cat.error("Error when getting DTI properties from Config Service: " + e.getMessage());
      invalidState=true;
    }

    // The interval is a static shared by all agents, so the agent constructed last sets it for
    // every running renewal thread, and each thread rereads it before each sleep. A non-numeric
    // value is logged and the previous value is kept; '15' gives a 900000 ms sleep.
    String keepSessionActiveInterval = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.keepSessionActiveInterval");
    if (keepSessionActiveInterval != null) {
      try {
        KEEP_SESSION_ALIVE_INTERVAL = Integer.parseInt(keepSessionActiveInterval);
      } catch (Exception e) {
        cat.error("Got exception while getting gfidti.keepSessionActiveInterval property", e);
      }
    }
    cat.info ("Going to keep the session active every " +  KEEP_SESSION_ALIVE_INTERVAL + " minutes");
    // A non-empty identifier prefixes the credential file name, so 'w2' gives w2security_ua.txt,
    // and it turns off the renewal thread for this agent.
    if ((_uniqueIdentifier != null) && (_uniqueIdentifier.length() > 0)) {
      this.myCredentialFilePrependTxt = _uniqueIdentifier;
      this.keepSessionActive = false;
    }
  }
 /*** This constructor is used when the url is passed in**/
  public SSOAgent (String appId, String _url) throws NamingException, java.rmi.RemoteException {
    // Passing null leaves the file-name prefix empty and keeps session renewal on.
    this (appId,_url,null);
  }
   /*** This constructor is used when the url is read from the Config Service**/
  public SSOAgent (String appId) throws NamingException, java.rmi.RemoteException {
    if ((appId == null) || (appId.length() <= 0)) {
      throw new java.lang.IllegalArgumentException ("Invalid parameters passed.!!!");
    }
    myAppId = appId;
    // This constructor sets no gfidti.communication.url system property; it takes the URL from the
    // config service further down.
    String environment = System.getProperty("gfidti.environment");
    if (GFIStringUtils.isEmpty(environment)) {
      this.environmentPassedIn = false;
    }
    myEnvironment = getEnvironment(environment);
    invalidState = false;

    try {
      long startTime = System.currentTimeMillis();
      long stopTime = System.currentTimeMillis();
      csAgent = ConfigServiceAgent.getInstance(myAppId);
      stopTime = System.currentTimeMillis();
      System.out.println ("ConfigDataProvider done: " + (stopTime-startTime) + " milliseconds");
    } catch (Exception e) {
      cat.error("Error when getting DTI properties from Config Service: " + e.getMessage());
      invalidState=true;
    }

    String keepSessionActiveInterval = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.keepSessionActiveInterval");
    if (keepSessionActiveInterval != null) {
      try {
        KEEP_SESSION_ALIVE_INTERVAL = Integer.parseInt(keepSessionActiveInterval);
      } catch (Exception e) {
        cat.error("Got exception while getting gfidti.keepSessionActiveInterval property", e);
      }
    }
    cat.info ("Going to keep the session active every " +  KEEP_SESSION_ALIVE_INTERVAL + " minutes");

    // Read after the getInstance call above. When it is missing or empty, url keeps its
    // placeholder and later JNDI contexts are built against it.
    String urlConf = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.communication.url");
    if ((urlConf != null) && (urlConf.length() > 0)) {
      url = urlConf;
     } else {
      cat.debug("DTI Communication URL is not set up");
    }
    cat.debug ("*** SSOAgent 1: URL=" + url + "  ENV="
               + myEnvironment + " KEEP_SESSION_ALIVE_INTERVAL="
               + KEEP_SESSION_ALIVE_INTERVAL);
  }

/*** This constrcutor is used when credentials are specified; this plays a role in remembering th SSO Credentials**/
  public SSOAgent (String appId, String _url, String userId, String credential, String _uniqueIdentifier) throws NamingException, java.rmi.RemoteException,
                   AuthenticationFailed,
                   UserDisabled,
                   PermissionDenied,
                   SecSvcException,
                   GFISystemException {
    if ((appId == null) || (appId.length() <= 0)) {
      throw new java.lang.IllegalArgumentException ("Invalid parameters passed.!!!");
    }
    myAppId = appId;
    //0. Determine URL
    if ((_url == null) || (_url.length() <= 0)) {
      throw new java.lang.IllegalArgumentException ("Invalid parameters passed.!!!");
    }
    else {
      //Set the property globally for all DTI clients on this client machine
      System.setProperty("gfidti.communication.url",_url);
      url = _url;}

    //1. Determine credentials
    int colonIndex = credential.indexOf(":");
    if (colonIndex < 1) {
      throw new AuthenticationFailed ("Invalid Credentials");
    }

    String cren = credential.substring(colonIndex+1);
    // Authenticates with the raw credential and also binds loginAccessObject to a context
    // authenticated as userId, which checkPermissionHelper below needs.
    validateCredentials(userId,cren);

    //First time user so needs to check for permission
    myCredential = cren;
    // Checks the launch action against the application id; a false answer throws PermissionDenied
    // and construction fails.
    AuthorizationResponse authResp = checkPermissionHelper(appId, LAUNCH_PERMISSION);

    //Do authorization check here
    if (authResp.isAuthorized() == false) {
      throw new PermissionDenied ();
    }
    myUserId = userId;
    String environment = System.getProperty("gfidti.environment");
    if (GFIStringUtils.isEmpty(environment)) {
      this.environmentPassedIn = false;
    }
        myEnvironment = getEnvironment(environment);

    invalidState = false;

    try {
        long startTime = System.currentTimeMillis();
        long stopTime = System.currentTimeMillis();
        csAgent = ConfigServiceAgent.getInstance(appId);
        stopTime = System.currentTimeMillis();
        System.out.println ("ConfigDataProvider done: " + (stopTime-startTime) + " milliseconds");
      } catch (Exception e) {
        cat.error("Error when getting DTI properties from Config Service: " + e.getMessage());
        invalidState=true;
    }

    String keepSessionActiveInterval = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.keepSessionActiveInterval");
    if (keepSessionActiveInterval != null) {
      try {
        KEEP_SESSION_ALIVE_INTERVAL = Integer.parseInt(keepSessionActiveInterval);
      } catch (Exception e) {
        cat.error("Got exception while getting gfidti.keepSessionActiveInterval property", e);
      }
    }
    cat.info ("Going to keep the session active every " +  KEEP_SESSION_ALIVE_INTERVAL + " minutes");
    if ((_uniqueIdentifier != null) && (_uniqueIdentifier.length() > 0)) {
      this.myCredentialFilePrependTxt = _uniqueIdentifier;
      this.keepSessionActive = false;
    }
    //Use secured credentials if possible for SSO
    if (authResp.getCredentials () != null) {
      myCredential = authResp.getCredentials ();
      try {
        storeCredentials(getCredentials());
      } catch (IOException iEx) {
        throw new GFISystemException (0,
              "Unable to save Credentials file, so SSO is disabled", 1,false);
      }

    }
  }

 /*** This constrcutor is used when credentials are specified; this plays a role in remembering th SSO Credentials**/
  public SSOAgent (String appId, String _url, String userId, String credential) throws NamingException, java.rmi.RemoteException,
                   AuthenticationFailed, UserDisabled, PermissionDenied, SecSvcException, GFISystemException  {
    this (appId, _url, userId, credential,null);
  }

  /*** Login with the default(previous) credentials; most of the time used to login with SSO Credentials
     **/
  public void login () throws AuthenticationFailed, UserDisabled, PermissionDenied, PwMustChange, SecSvcException, GFISystemException, ImmedPWChangeRequired, PwExpired  {
    // gfidti.home is required even when the credential comes from gfidti.credential, because the
    // renewed credential is written back to the file afterwards.
    if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
    String credentialFilePath = (String)System.getProperties().get(CREDENTIAL_FILE_DIR_PROP);
    String cren = null;
    	if (credentialFilePath == null) {
    		throw new GFISystemException (1,
                    "gfidti.home not specified in environment, SSO disabled, Please login with password.", 2,false);
    	}
    	String credentialsProp = (String)System.getProperties().get(CREDENTIAL_PROP);
    	// The file name must match what storeCredentials writes: the unique-identifier prefix,
    	// then security_<env>.txt when the environment was passed in, otherwise security.txt.
    	if (credentialsProp == null) {
	      FileInputStream credFile = null;
	      try {
	        if (this.environmentPassedIn) {
		      credFile = new FileInputStream(credentialFilePath + File.separator+this.myCredentialFilePrependTxt+"security_"+myEnvironment+".txt");
	        }
	        else {
		      credFile = new FileInputStream(credentialFilePath + File.separator+this.myCredentialFilePrependTxt+"security.txt");
		    }

		    // Reads as many bytes as available() reports, in one read call, and turns them into
		    // text with the platform charset, as cred.getBytes() in storeCredentials does.
		    int len = credFile.available();
		    byte[] buf = new byte[len];
		    credFile.read(buf);
		    cren = new String(buf);
		    cat.debug (">>>>>> Credentials read from file");
		  } catch (java.io.IOException iEx) {
        		throw new GFISystemException (1,
                    "Unable to find Credential file, please login with password", 2,false);
	      } finally {
	        if (credFile != null) {
	          try {credFile.close();} catch (Exception e) {}//do nothing
	        }
	      }
    	}
    	else {//credentials passed in as a system property
    		cren = credentialsProp;
    		cat.debug (">>>>>> Using Credentials from system property");

    	}

    // The first colon separates the encoded user part from the credential; a string with no colon,
    // or one that starts with a colon, is rejected.
    int colonIndex = cren.indexOf(":");
    if (colonIndex < 1) {
      throw new AuthenticationFailed ("Invalid Credentials found. Please login with password");
    }
    // Passes the substitution arguments in the opposite order to getCredentials, which reverses
    // that encoding.
    String originalDecodedString = Base64.decodeWithSubstitution(cren.substring(0, colonIndex), "***", ":");

    // Strips this account's security parameter. If the decoded text comes back unchanged, it was
    // not written under the same user.name and the login is refused. Example: with user.name jdoe,
    // 'jdoeDTIalice' gives userId alice.
    String userId = GFIStringUtils.replace(originalDecodedString, getSecurityParameter(),"");
    cat.debug("originalDecodedString="+originalDecodedString+"|userId="+userId);

    if (originalDecodedString.equals(userId)) {
      throw new AuthenticationFailed ("Invalid Credentials found. Please login with password");
    }

    String credential = cren.substring(colonIndex+1);

    //make the secure call
    AuthValidatorBean results= null;
    // Cleared first so that a warning from an earlier login does not outlive this one.
    this.warning = null;
    try {
        // Authentication and launch authorization happen in one call. Any warning text is kept in
        // this.warning, and a password-expiry notice also selects chPwdUrl.
        results = AuthValidator.authenticateAndAuthorizeByCredential(userId, credential, getAppId());
        if (!GFIStringUtils.isEmpty(results.getWarning())) {
			String warningString = results.getWarning();
		    cat.warn("Warning: " + warningString);
			this.warning = new SecSvcWarning(warningString);
			if (GFIStringUtils.isContainingSubstring(warningString, "password will expire")) {
			  // The config value takes priority; if it is empty, the environment picks a fallback.
			  // For ppar none of the three branches matches, so chPwdUrl stays as read from the
			  // config service.
			  chPwdUrl = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.change.password.url");
			  cat.debug ("URL is: "+chPwdUrl);
			  if (GFIStringUtils.isEmpty(chPwdUrl)) {
				cat.debug ("URL from Config is not available");
				if (myEnvironment.equalsIgnoreCase("DEV")) {
					chPwdUrl = chPwdUrlDev;
				}
			    if (myEnvironment.equalsIgnoreCase("UA")) {
				    chPwdUrl = chPwdUrlUA;
				}
				if (myEnvironment.equalsIgnoreCase("PROD")) {
					chPwdUrl = chPwdUrlProd;
				}
			  }
			  cat.debug ("Finally URL is: "+chPwdUrl);
			}
		}
      }
      catch(ExpiredSession se) {
         // Session-state failures become SecSvcException and identity failures become
         // AuthenticationFailed. Password-state failures are rethrown as fresh instances of their
         // own type, and anything not listed becomes SecSvcException.
         throw new SecSvcException (se.getMessage());
      }
      catch(AuthenticationException ae) {
         throw new AuthenticationFailed (ae.getMessage());
      }
      catch(InvalidPW ipw) {
         throw new AuthenticationFailed (ipw.getMessage());
      }
      catch(NotFoundException nfe) {
         throw new AuthenticationFailed (nfe.getMessage());
      }
      catch(NotLoggedInException nle) {
         throw new AuthenticationFailed (nle.getMessage());
      }
      catch(InvalidSession is) {
          throw new SecSvcException (is.getMessage());
      }
      catch(RevokedSession rs) {
          throw new SecSvcException (rs.getMessage());
      }
  catch(ImmedPWChangeRequired ie) {
	throw new ImmedPWChangeRequired (ie.getMessage());
  }
  catch (PwExpired pe) {
	throw new PwExpired (pe.getMessage());
  }
  catch (PwMustChange pmc) {
	throw new PwMustChange (pmc.getMessage());
  }
  catch(SecurityServerException sse) {
	  System.out.println("SecurityServerException ERROR:"+sse);
          throw new SecurityServerException (sse.getMessage());
      }
      catch (SecSvcException scs) {
    	  System.out.println("SecSvc ERROR:"+scs);
    	  throw scs;
          }

          catch(Exception sse) {
              throw new SecSvcException (sse.getMessage());
          }
      // A new credential is taken only when the service authorized this exact user and
      // application, compared trimmed and case-insensitively, and an explicit refusal throws
      // PermissionDenied. Any other result, such as a null bean or a mismatched name, keeps the
      // credential held before the call; if that credential is null, getCredentials below throws
      // GFISystemException.
      if ((results != null) && results.isAuthorized() == true
          && results.getUsername().trim().equalsIgnoreCase(userId)
          && results.getResource().trim().equalsIgnoreCase(getAppId())) {
              myCredential = results.getCredential();
      } else if ((results != null) && results.isAuthorized() == false) {
          throw new PermissionDenied ();
      }
      cat.debug (">>>>>> Credentials are still valid");
      cat.debug (">>>>>> Got Authorization Response");
      cat.debug (">>>>>> User is Authorized");

    // Set before storeCredentials, because storeCredentials calls isServerLogin, which needs the
    // user id and a non-null credential.
    myUserId = userId;
    try {
        cat.debug (">>>>>> Before saving the credential file");
        // Rewrites the file with the latest credential so the next process logs in with the newest
        // value.
        storeCredentials(getCredentials());
        cat.debug (">>>>>> After saving the credential file");
    } catch (IOException iEx) {
        throw new GFISystemException (0,
              "Unable to save Credentials file, so SSO is disabled", 1,false);
    }
    // server_ accounts never get a renewal thread. Otherwise a true flag with no thread running
    // starts one, so repeated logins start at most one per agent.
    if (this.isServerLogin()) {
      this.keepSessionActive=false;
    }
    if (keepSessionActive == true && keepSessionActiveStarted==false) {
        cat.debug("Before calling keepSessionActive");
        cat.info ("Keeping Session Active");
        keepSessionActive();
        cat.debug("After calling keepSessionActive");
    }

  }

  /*** Login with the specified credentials; most of the time used when there is no SSO mechanism available
   **/
  public SecSvcWarning login (String userId, String pwd) throws AuthenticationFailed,
                      ExcessiveFailedLoginAttempts,
		      UserDisabled, ImmedPWChangeRequired, PwExpired,
		      PwMustChange,
                      PermissionDenied, ImmedPWChangeRequired,
                      SecSvcException, GFISystemException {
        if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
    String cren = null;
    this.warning = null;

	// Ordinary users authenticate through AuthValidator in a single call. Ids starting with
	// server_ instead go through the JNDI login and an explicit launch check, which also binds
	// loginAccessObject for later checkPermission calls.
	if(!userId.startsWith("server_")) {

		 //make the secure call
		    AuthValidatorBean results= null;

		    try{
		        results = AuthValidator.authenticateAndAuthorizeByPassword(userId, pwd, getAppId());
		        if (!GFIStringUtils.isEmpty(results.getWarning())) {
					String warningString = results.getWarning();
				    cat.warn("Warning: " + warningString);
					this.warning = new SecSvcWarning(warningString);
					if (GFIStringUtils.isContainingSubstring(warningString, "password will expire")) {
					  chPwdUrl = ConfigServiceAgent.getPropertiesProvider().getString("gfidti.change.password.url");
					  cat.debug ("URL is: "+ chPwdUrl);
					  if (GFIStringUtils.isEmpty(chPwdUrl)) {
						cat.debug ("URL from Config is not available");
						if (myEnvironment.equalsIgnoreCase("DEV")) {
							chPwdUrl = chPwdUrlDev;
						}
					        if (myEnvironment.equalsIgnoreCase("UA")) {
					          			chPwdUrl = chPwdUrlUA;
					          	}
							if (myEnvironment.equalsIgnoreCase("PROD")) {
								chPwdUrl = chPwdUrlProd;
							}
					        }
					  cat.debug ("Finally URL is: "+chPwdUrl);
					}
				}

		   }
		   catch(ExpiredSession eSession) {
		       throw new SecSvcException (eSession.getMessage());
		   }
		   catch(AuthenticationException aException) {
		       throw new AuthenticationFailed (aException.getMessage());
		   }
		   catch(InvalidPW pass) {
		       throw new AuthenticationFailed (pass.getMessage());
		   }
		   catch(NotFoundException nFE) {
		       throw new AuthenticationFailed (nFE.getMessage());
		   }
		   catch(NotLoggedInException nle) {
		       throw new AuthenticationFailed (nle.getMessage());
		   }
		   catch(InvalidSession is) {
		       throw new SecSvcException (is.getMessage());
		   }
		   catch(RevokedSession rs) {
		       throw new SecSvcException (rs.getMessage());
		   }

            catch(ImmedPWChangeRequired ie) {
         throw new ImmedPWChangeRequired (ie.getMessage());
        }
        catch(PwExpired pwe) {
            throw new PwExpired (pwe.getMessage());
         }
        catch(PwMustChange pwme) {
                 throw new PwMustChange (pwme.getMessage());
               }
          catch(SecurityServerException sse) {
              System.out.println("SecurityServerException ERROR:"+sse);
                      throw new SecurityServerException (sse.getMessage());
                  }
                  catch (SecSvcException scs) {
                        System.out.println("SecSvc ERROR:"+scs);
                        throw scs;
                }
                catch(Exception ex) {
                System.out.println("ERROR:"+ex);
                throw new SecSvcException (ex.getMessage());
          }
		    // Same acceptance rule as in login(): if the result is null or is authorized for
		    // another user or resource, cren stays null and getCredentials below throws
		    // GFISystemException code 2.
		    if ((results != null) && results.isAuthorized() == true
	                    && results.getUsername().trim().equalsIgnoreCase(userId)
	                    && results.getResource().trim().equalsIgnoreCase(getAppId())) {
	                    cren = results.getCredential();
	        } else if ((results != null) && results.isAuthorized() == false) {
	            throw new PermissionDenied ();
	        }
	}
	else {
		// doLogin binds loginAccessObject to a context authenticated with the returned credential.
		// The launch check then runs through that object, and a credential in its response
		// replaces the login one.
		AuthenticationResponse resp = doLogin(userId, pwd);
		cren = resp.credentials;
		this.warning = resp.warning;
		AuthorizationResponse authResp = checkPermissionHelper(this.getAppId(), LAUNCH_PERMISSION);
	    //Do authorization check here
	    if (authResp.isAuthorized() == false) {
	      throw new PermissionDenied ();
	    }
	    if (authResp.getCredentials () != null) {
		      cren = authResp.getCredentials ();
	    }
	}
    // myUserId and myCredential must both be set before storeCredentials, which calls
    // isServerLogin; for server_ ids nothing is written.
    try {
        cat.debug ("Printing current user info...");
        myUserId = userId;
        myCredential = cren;
        storeCredentials(getCredentials());
    } catch (IOException iEx) {
        throw new GFISystemException (0,
              "Unable to save Credentials file, so SSO is disabled", 1,false);
    }
    cat.debug ("login Completed");
    //Keep Session Active is not done for server_ accounts
    if (this.isServerLogin()) {
      this.keepSessionActive=false;
    }
    if (keepSessionActive == true && keepSessionActiveStarted==false) {
        cat.debug("Before calling keepSessionActive");
        cat.info ("Keeping Session Active");
        keepSessionActive();
        cat.debug("After calling keepSessionActive");

    }
    // Returns the warning kept in the field, or null when the service sent none.
    return this.warning;
  }


  /** To Authorize
     **/
  public boolean checkPermission (String resourceId, String action) throws SecSvcException, GFISystemException  {
  // Non-server sessions ask AuthValidator with the held credential, while server_ sessions go
  // through loginAccessObject. isServerLogin runs first, so its checks for an invalid agent and a
  // missing credential apply before the ones below.
  if(!isServerLogin())
			{
     AuthValidatorBean results= null;

     if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
     if (myCredential == null)
          throw new GFISystemException (2,
                                     "Please login to checkPermission", 2,false);
     // Both arguments are trimmed before the blank test, so '  ' is rejected and ' read ' is sent
     // as 'read'.
     resourceId = (resourceId != null) ? resourceId.trim() : resourceId;
     if (resourceId == null || "".equals(resourceId)) {
        throw new java.lang.IllegalArgumentException ("Invalid resourceId passed.!!!");
     }
     action = (action != null) ? action.trim() : action;
     if (action == null || "".equals(action)) {
        throw new java.lang.IllegalArgumentException ("Invalid actionId passed.!!!");
     }
     cat.debug ("Passing In: " + getUserId() + "," + resourceId + "," + action);
     // Every failure of the remote call is logged and wrapped in SecSvcException, whatever its
     // type.
     try {
         results = AuthValidator.authorize(getUserId(), myCredential, resourceId, action);
         cat.debug (results.toString ());
     }
     catch(Exception ae) {
          cat.error (ae.getMessage (), ae);
          throw new SecSvcException (ae.getMessage());
     }
     // True only when the answer is positive and names the same user and resource, compared
     // trimmed and case-insensitively; a mismatch or null result returns false instead of
     // throwing.
     if ((results != null) && results.isAuthorized() == true
         && results.getUsername().trim().equalsIgnoreCase(this.getUserId().trim())
         && results.getResource().trim().equalsIgnoreCase(resourceId)) {
            return true;
     }
	 else return false;
	}
	else return checkPermissionHelper(resourceId, action).isAuthorized ();
  }

  /**
   * Decided purely by the server_ prefix of the user id; it throws through getUserId when the
   * agent is invalid or nobody is logged in.
   */
  public boolean isServerLogin() throws GFISystemException
	{
		if(getUserId().startsWith ("server_"))
			return true;
		else return false;

	}

  /*** To get access to current URL;may be used for debugging purposes **/
  public String getURL() {
        if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
             return url;
  }

   /** To Un-Authorize & destroy the binding
     **/
  public void logout () {
    // Does nothing when no credential is held. The local user and credential are cleared before
    // the remote logout, so a failure there, which is only printed, still leaves the agent logged
    // out locally, and the renewal thread then skips its calls.
    if (invalidState) throw new java.lang.IllegalStateException ("SSOAgent is not initialized properly");
    try {
    if (this.myCredential != null) {
      myUserId = null;
      myCredential = null;
      if (this.loginAccessObject != null) {
        loginAccessObject.logout ();
      }
    }
    }catch (Exception ex) {ex.printStackTrace();}
  }

   /** To Un-Authorize & un-bind the loginAccessObject
     **/
  public void destroy () {
    // Logs out while invalidState is still false, since logout checks it; afterwards every gated
    // method throws IllegalStateException. A second destroy call throws from logout.
    logout ();
    this.invalidState = true;
    if (this.loginAccessObject != null) {
      loginAccessObject.unbind ();
      loginAccessObject = null;
    }
  }

   /** To get un-authenticated context &  may be used to login
     **/
  InitialContext getGuestInitialContext() throws GFISystemException {
    // Carries no principal or credentials, so the context is anonymous and is used for the first
    // step of validateCredentials and doLogin. Naming failures become GFISystemException code 1
    // with the exception text.
    try {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
      env.put(Context.PROVIDER_URL, url);
      return new InitialContext(env);
           } catch (NamingException e){
        throw new GFISystemException (1,
        e.toString(), 2,false);
      }
  }
   /** To get authenticated context &  may be used to create a loginAccessObject
     **/
  static InitialContext getInitialContextHelper(String _url, String prin, String cred)
                throws GFISystemException  {
      // Adds principal and credentials to the same environment the guest context uses; the
      // instance helpers below fill in the agent's url or an explicit one.
      try {
               Hashtable env = new Hashtable();
               env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
               env.put(Context.PROVIDER_URL, _url);
               env.put(Context.SECURITY_PRINCIPAL, prin);
               env.put(Context.SECURITY_CREDENTIALS, cred);
               return new InitialContext(env);
      } catch (NamingException e) {
         throw new GFISystemException (1,
                e.toString(), 2,false);
      }
  }
   /** To get authenticated initial context
     **/
  InitialContext getInitialContextHelper(String prin, String cred) throws GFISystemException {
    return getInitialContextHelper(url, prin, cred);
  }

   /** To get authenticated initial context
     **/
  InitialContext getInitialContext () throws GFISystemException{
    // Goes through getURL and getUserId, so it also fails on an invalid agent; the url-taking
    // variant below reads the fields directly and skips that check.
    if (myCredential == null)
        throw new GFISystemException (2,
                                    "Please login to get context with proper credentials", 2,false);
    return getInitialContextHelper(getURL(), getUserId(), myCredential);
  }

  /** To get authenticated  context with the specified url
     **/
  InitialContext getInitialContext (String _url) throws GFISystemException {
    if (myCredential == null)
        throw new GFISystemException (2,
                                    "Please login to get context with proper credentials", 2,false);
    return getInitialContextHelper(_url, myUserId, myCredential);
  }

  /**
   * The thread sleeps first, so the first renewal comes one interval after login, and the interval
   * is reread every cycle. With no credential, as after logout, it only keeps sleeping; otherwise
   * a renewed credential replaces myCredential and is written to the file. Every failure is logged
   * at debug level and the loop carries on.
   */
  private void keepSessionActive() {
        runnable = new Runnable() {
          public void run() {
			boolean sessionSuccessfullyKeptAlive = true;
            cat.debug("Keep Session Active Thread going to an infinite loop");
			while(true)
			{
					try
					{
						long time=KEEP_SESSION_ALIVE_INTERVAL*60*1000;
						cat.debug("KEEP_SESSION_ALIVE_INTERVAL="+KEEP_SESSION_ALIVE_INTERVAL);
						cat.debug("Sleeping for " + time + " | Time="+new Date() +"|Curent Thread=" + Thread.currentThread());
                					Thread.currentThread().sleep(time);
						cat.debug("Done Sleeping for " + time + " | Time="+new Date() +"|Curent Thread=" + Thread.currentThread());
					} catch (Exception e) {cat.debug("Sleeping Problem"+e.getMessage());}
					if (myCredential == null) continue;
                               try {
				         cat.info("Trying to keep session active ...");
				        cat.debug(">>>>>> Before Request");
					AuthValidatorBean authBean = AuthValidator.keepSessionAlive(getUserId(), myCredential, getAppId());
					if (authBean != null) {
						if (authBean.isKeepSessionAlive()) {
							myCredential = authBean.getCredential();
							storeCredentials(getCredentials());
						        cat.debug (">>>>>> After saving the credential file");
						}
						cat.info ("Session successfully kept active ...");
					}
                                    } catch (Exception e) {
                                     	cat.debug ("ERROR trying to keep the session active: " + e.getMessage (),
					e.fillInStackTrace ());
                                    }
			}
          }
        };
        // A daemon thread, so the endless loop does not keep the JVM running once the
        // application's other threads end.
        t = new Thread(new ThreadGroup ("DTIThreadGroup"), runnable);
        t.setDaemon(true);
        cat.debug("Keep Session Active Thread Before Start");
        t.start();
        // Set after start so that a later login on this agent does not start another thread.
        keepSessionActiveStarted=true;
        cat.debug("Keep Session Active Thread After Start");
  }

  /**
   * Unbinds and drops the old access object before a new context is created; a failure to close
   * the context is only logged, so the login can continue.
   */
  private void releaseLoginAccessObject() {
    if (this.loginAccessObject != null) {
            loginAccessObject.unbind ();
            loginAccessObject = null;
    }
    if (this.initCtx  != null) {
        try {
            this.initCtx.close();
        } catch (Exception e) {
            cat.debug("SSOAgent.releaseLoginAccessObject() got exception while closing initCtx.");
            cat.debug(e.toString());
        }
    }
  }

  /**
   * Runs in two steps: an anonymous context validates userId and cred, then the access object is
   * rebuilt on a context authenticated with the same pair, which later permission checks use. A
   * null userId is refused with GFISystemException code 2 before any remote call.
   */
  private AuthenticationResponse validateCredentials (String userId, String cred) throws SecSvcException, GFISystemException {
    if (userId == null) {
      cat.debug("username/password not specified. Will not log in");
      throw new GFISystemException (2,
                                   "username/password not specified. Will not log in", 2,false);
    }
    AuthenticationResponse retVal = null;
    try {
      cat.debug("Logging in as " + userId + " ...");
      releaseLoginAccessObject();
      initCtx = getGuestInitialContext();
      loginAccessObject = new LoginAccessObject (initCtx);
      retVal = loginAccessObject.validateCredentials(userId, cred);
      //Rebind with an authenticated context
      releaseLoginAccessObject();
      initCtx = getInitialContextHelper(userId, cred);
      loginAccessObject = new LoginAccessObject(initCtx);
      cat.debug ("Done\n");
    }
    catch (SecSvcException ex) {
      cat.error ("validateCredentials() got exception !!!\n", ex);
      throw ex;
    }
    catch (GFISystemException ex) {
      cat.error ("validateCredentials() got exception !!!\n", ex);
      throw ex;
    }
    return retVal;
  }
  /**
   * Same two steps as validateCredentials, but the authenticated context uses the credential the
   * login returned rather than the password.
   */
  private AuthenticationResponse doLogin(String userId, String pwd) throws SecSvcException, GFISystemException {
    if (userId == null) {
      cat.debug("username/password not specified. Will not log in");
      throw new GFISystemException (2,
                                   "username/password not specified. Will not log in", 2,false);
    }
    AuthenticationResponse retVal = null;
    try {
      cat.debug("Logging in as " + userId + " ...");
      releaseLoginAccessObject();
      initCtx = getGuestInitialContext();
      loginAccessObject = new LoginAccessObject (initCtx);
      retVal = loginAccessObject.login(userId, pwd);
      //Rebind with an authenticated context
      releaseLoginAccessObject();
      initCtx = getInitialContextHelper(userId, retVal.credentials);
      loginAccessObject = new LoginAccessObject(initCtx);
      cat.debug ("Done\n");
    }
    catch (SecSvcException ex) {
      cat.error ("doLogin() got exception !!!\n", ex);
      throw ex;
    }
    catch (GFISystemException ex) {
      cat.error ("doLogin() got exception !!!\n", ex);
      throw ex;
    }
    return retVal;
  }
  /**
   * Delegates to loginAccessObject, which validateCredentials or doLogin must already have bound;
   * errors are logged and rethrown unchanged.
   */
  private AuthorizationResponse checkPermissionHelper (String resourceId, String action) throws SecSvcException, GFISystemException {
    try {
      return loginAccessObject.checkPermission(resourceId, action);
    } catch (SecSvcException ex) {
      cat.error ("checkPermissionHelper() got exception !!!\n", ex);
      throw ex;

    }
    catch (GFISystemException ex) {
      cat.error ("checkPermissionHelper() got exception !!!\n", ex);
      throw ex;
    }
  }
  /**
   * server_ logins write nothing. Otherwise the path is built exactly as login() reads it. Opening
   * the stream creates or truncates the file before restrictToOwner runs, and the bytes go through
   * the stream that is already open.
   */
  private void storeCredentials(String cred) throws IOException, GFISystemException{
      cat.debug(">>>>>>>>>Starting storeCredentials");
      FileOutputStream credFile = null;
      if (this.isServerLogin()) return;
      try {
        String credentialFilePath = (String)System.getProperties().get(CREDENTIAL_FILE_DIR_PROP);
        if (credentialFilePath == null) {
          throw new GFISystemException (1,
                    "gfidti.home not specified in environment", 2,false);
        }
        cat.debug("Storing Credential file");
        File file = null;
        // mkdir creates only the last directory level and its result is ignored; '.' is skipped
        // because the working directory already exists.
        if (!credentialFilePath.equals(".")) {
          System.out.println("CREATING DIR!!!" + credentialFilePath);
          File dir = new File (credentialFilePath);
          dir.mkdir();
        }
        if (this.environmentPassedIn) {
     	  file = new File(credentialFilePath + File.separator+this.myCredentialFilePrependTxt+"security_"+myEnvironment+".txt");
     	}
        else {
     	  file = new File(credentialFilePath + File.separator+this.myCredentialFilePrependTxt+"security.txt");
     	}
        credFile = new FileOutputStream(file);
        restrictToOwner(file);
        credFile.write(cred.getBytes());
      }
      catch (IOException ex) {
        cat.error ("storeCredentials() got exception !!!\n", ex);
        throw ex;
      }
     catch (GFISystemException ex) {
        cat.error ("storeCredentials() got exception !!!\n", ex);
        throw ex;
      }
      finally
      {
     if (credFile != null) {
       try {credFile.close();} catch (Exception e) {}

     }
      }
  }
  /**
   * Clears read and write for everyone, then grants them back to the owner only. The boolean
   * results are ignored, so a file system that does not support these flags leaves the file
   * unchanged without any error.
   */
  private static void restrictToOwner(File file) {
    file.setReadable(false, false);
    file.setReadable(true, true);
    file.setWritable(false, false);
    file.setWritable(true, true);
  }
  /**
   * A non-empty value is trimmed and matched case-insensitively: ua, prod and ppar map to
   * themselves, and anything else, such as 'qa', maps to dev. An empty value gives prod unless
   * use.config.service is 'true', in which case null is returned. A non-null result is written
   * back to gfidti.environment, so a later agent in the same JVM sees it as passed in.
   */
  private static String getEnvironment (String environment) {
    String myEnv = null;

    if ((environment != null) && (environment.length() > 0)) {
      environment = environment.trim();
      if (environment.equalsIgnoreCase(UA_ENV)) {myEnv=UA_ENV;}
      else  if(environment.equalsIgnoreCase(PROD_ENV)) {myEnv=PROD_ENV;}
      else  if(environment.equalsIgnoreCase(PPAR_ENV)) {myEnv=PPAR_ENV;}
      else {myEnv=DEV_ENV;}
    }
    else {
      //Check if Config Service was not specified
      if ((System.getProperties().get(SSOAgent.USE_CONFIG_SERVICE) == null)
      || (!Boolean.valueOf((String)System.getProperties().get(SSOAgent.USE_CONFIG_SERVICE)).booleanValue())) {
        myEnv = PROD_ENV;
      }
    }

    if (myEnv != null && myEnv.length() > 0) {
    System.setProperty("gfidti.environment",myEnv);
    }

    System.out.println ("ENV= " + myEnv);
    return myEnv;
  }

  /**
   * Computed once per agent from the OS user name, so user.name jdoe gives jdoeDTI; getCredentials
   * and login() must use the same value for a stored string to decode back into a user id.
   */
  private String getSecurityParameter () {
    if (this.securityParameter == null) {
      securityParameter = System.getProperty("user.name")+"DTI";
    }
    return securityParameter;
  }
}
