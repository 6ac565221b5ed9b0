package zallarex.security.secsvc;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.PermissionDeniedException;
import zallarex.security.exception.SecurityServiceErrorCode;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;
import zallarex.security.util.Config;

import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * SecurityService implementation for standalone applications.
 * It is used to connect to the security system in non weblogic
 * environment. i.e., non-EJB environment.
 *
 */

public class StandaloneSecurityService
    implements SecurityService {
  
  /**
   * One logger shared by every instance of this class.
   */
  static Category cat = Category.getInstance(StandaloneSecurityService.class.getName());
    
  static  {
  	// Configures log4j only when the root logger has no appenders, so a configuration set up by
  	// the host application is left alone. Otherwise a basic console setup at WARN is installed,
  	// which hides this class's debug and info messages.
  	if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
  		BasicConfigurator.configure();
  		cat.getRoot().setPriority(Priority.WARN);
  	}
  }

  /**
   * Static, so the first instance constructed fixes the service name for all later instances,
   * subclasses included.
   */
  private static String mServiceName = null;
  private String mUrl = null;
  private SecSystemSession mSession = null;
  private boolean mbLoggedIn = false;


  /**
   * Package-private, so only code in this package can create instances.
   */
  StandaloneSecurityService() throws SecurityServiceException {
    cat.debug("Entering StandaloneSecurityService()");
    Config cfg = null;
    // The lookup key uses the runtime class name, so a subclass constructed first looks up its own
    // key.
    if(mServiceName == null) {
      cfg = new Config();
      mServiceName = cfg.getString("security.serviceName."+this.getClass().getName());
    }
    // mUrl is an instance field and is always null here, so every construction reads the URL
    // again. cfg is still null at this point when the service name was already cached.
    if(mUrl == null) {
      if (cfg == null)
        cfg = new Config();
      // For service name "abc" the key is "security.service.abc.url". A null service name gives
      // the key "security.service.null.url". A missing key yields the default.
      mUrl = cfg.getString("security.service."+mServiceName+".url",
         "secsvc.example:443");
      cat.debug("SecurityService URL:"+mUrl);
    }
    mbLoggedIn = false;
    cat.debug("Leaving StandaloneSecurityService()");
  }

  /**
   * This call is not supported in this implementation.
   */
  public Callback setChallengeCallback(Callback challengeCallback)
      throws SecurityServiceException {
    cat.debug("Entering setChallengeCallback()");
    cat.error("setChallengeCallback() Not Supported");
    // Always throws, so callers can never install a challenge callback on this implementation.
    throw new PermissionDeniedException();
  }

  /**
   * Returns <CODE>true</CODE> if <CODE>login</CODE> succeeded and
   * <CODE>logout</CODE> is not yet called.
   * It returns <CODE>false</CODE> if <CODE>login</CODE> does not succeeded or a call
   * to <CODE>logout</CODE> has been made.
   *
   */
  public boolean isSessionActive() {
    // Both the flag and the session are required, and logout clears both.
    return (mbLoggedIn && mSession != null);
  }

  /**
   * Authenticates the user.
   *
   * @param userName login id for user named `userName'
   * @param credential login password for user named `userName'
   * @exception AuthenticationException invalid password or user is
   * not allowed to login.
   * @exception SecurityServiceException if an error different from
   * authentication error is returned by underlying implementation.
   *
   */
  public void login(String userName, Object credential)
      throws AuthenticationException, SecurityServiceException {
    cat.debug("Entering login("+userName+")");
    // A second login on the same instance is rejected until logout is called.
    if (isSessionActive()) {
    	  cat.info("Already logged in");
        throw new AuthenticationException("Already logged in");
    }
    String credStr;
    try {
        // A null credential stays null. Any other non-String credential becomes a
        // SecurityServiceException, not an AuthenticationException.
        credStr = (credential == null) ? null : (String)credential;
    } catch (ClassCastException cce) {
    	  cat.info("Invalid credential type. Expected String.");
        throw new SecurityServiceException("Invalid credential type. Expected String.");
    }

    //Try to login with the credential
    SecSystemSession session = SecurityServiceFactory.createSecSystemSession();
    // The new session is stored only after a successful login, so a failed attempt leaves this
    // instance logged out.
    try {
      //Try using SecSystemCredential
      if (credStr != null) {
        // The credential string is first tried as a ticket. If that fails, the same string is
        // retried below as a clear-text password.
        SecSystemCredential credTicket =
            SecurityServiceFactory.createSecSystemCredential(credStr);
        cat.debug("Trying to login with SecSystemCredential");
        session.login(userName, credTicket);
      } else {
        cat.debug("Trying for an internal login");
        // credStr is typed String, so the password overload is chosen and called with null. No
        // fallback is tried for this case.
        session.login(userName, credStr);
      }
    } catch (SecSystemException ssE) {
      try {
        //Try using clear text password
        if (credStr != null) {
          cat.debug("Trying to login with password");
          session.login(userName, credStr);
        } else {
          // Rethrown into the catch below, so a failed null-credential login is also mapped to an
          // AuthenticationException.
          throw ssE;
        }
      }
      catch (SecSystemException secEx) {
        cat.info("Error at login:"+secEx.getMessage());
        // Only the password attempt's error is reported. The ticket attempt's error is discarded.
        throw new AuthenticationException(mapErrorCode(secEx.getErrorCode()), secEx.getMessage());
      }
    }
    // The session and flag are set together, and only after login succeeded.
    mSession = session;
    mbLoggedIn = true;
    cat.debug("Leaving login("+userName+")");
  }

  /**
   * <code>authenticate</code> performs secondary authentication on
   * the <code>principal</code> <code>userName</code> using additional
   * credentials contained in <code>credential</code>
   *
   * <p>If the authenticate() succeeds, it returns a token that
   * represents the client's authenticated identity.
   */
  public Object authenticate(String userName, Object credential) throws
      NotLoggedInException, SecurityServiceException {
    cat.debug("Entering authenticate("+userName+")");
    if (!isSessionActive()) {
    	  cat.info("Not Logged On");
        throw new NotLoggedInException();
    }
    // An unknown userName raises NotFoundException before any credential check.
    SecUser secUser = getUser(userName);
    boolean authentic = secUser.authenticate(credential);
    if (authentic) {
      Object retCred= secUser.getCredential();
      cat.debug("Leaving authenticate("+userName+")");
      return retCred;
    }
    cat.info("User authentication failed");
    throw new AuthenticationException("User authentication failed");

  }

  /**
   * Translates a SecSystemException code into the code given to AuthenticationException. For
   * example, 100 becomes 101, 101 becomes 104 and 102 becomes 105. The codes 0, 201 and 205 pass
   * through unchanged. Every other code, including 103 and 206, becomes -1.
   */
  private int mapErrorCode(int err) {

    switch (err) {
      case SecSystemException.AuthenticationFailed: return SecurityServiceErrorCode.AuthenticationFailed;
      case SecSystemException.ChangePassword: return SecurityServiceErrorCode.ChangePassword;
      case SecSystemException.RefreshTicket: return SecurityServiceErrorCode.RefreshTicket;
      case SecSystemException.Success: return SecurityServiceErrorCode.Success;
      case SecSystemException.PasswordProhibited: return SecurityServiceErrorCode.PasswordProhibited;
      case SecSystemException.PasswordTooShort: return SecurityServiceErrorCode.PasswordTooShort;
      default: return SecurityServiceErrorCode.Failure;
    }

  }

  /**
   * Logs a principal off.  After you have logged off, you need
   * to log on again if you need to perform additional secure operations.
   * @exception NotLoggedInException user is not logged in to the
   * service. You must log in with the
   * <CODE>SecurityService.login()</CODE> method before logging out.
   * @exception SecurityServiceException general exception.
   */
  public void logout() throws NotLoggedInException, SecurityServiceException {
    cat.debug("Entering logout()");
    if (!isSessionActive()) {
    	  cat.info("Not Logged On");
        throw new NotLoggedInException();
    }
    // Always true here, since isSessionActive already required a session.
    if (mSession!= null) {
      mSession.logout();
      // Clearing both fields lets login be called again on this instance.
      mSession = null;
    }
    mbLoggedIn = false;
    cat.debug("Leaving logout()");
  }

  /**
   * Get the user information for the logged in user.
   * @return user object for the logged in user.
   * @exception NotFoundException if user is not found in the
   * security system.
   * @exception NotLoggedInException if the user is not logged in.
   * @exception SecurityServiceException general error.
   */
  public SecUser getUser() throws NotLoggedInException, SecurityServiceException, NotFoundException {
    cat.debug("Entering getUser()");
    if (!isSessionActive()) {
    	  cat.info("Not logged on");
        throw new NotLoggedInException();
    }
    SecSystemCredential ticket = null;
    try {
      // A ticket failure is reported as not logged in rather than as a SecSystemException.
      ticket = mSession.getTicket();
    }
    catch (SecSystemException ssE) {
    	  cat.info("Not logged on");
        throw new NotLoggedInException();
    }
    String userId = ticket.getUserId();
    // The user is found by the ticket's user id and then authenticated with that ticket. The
    // result of authenticate is not checked.
    SecUser user = getUser(userId);
    user.authenticate(ticket);
    cat.debug("Leaving getUser()");
    return user;
  }

  /**
   * Returns user object for the user identified by <CODE>userName</CODE>.
   */
  public SecUser getUser(String userName) throws NotLoggedInException,
      SecurityServiceException, NotFoundException {
    cat.debug("Entering getUser("+userName+")");
    if (!isSessionActive()) {
    	  cat.info("Not logged on");
        // When not logged on, this overload throws SecurityServiceException, not
        // NotLoggedInException.
        throw new SecurityServiceException("Not logged on");
    }
    SecSystemPrincipal prn = null;
    try {
      prn = mSession.getPrincipal(userName);
    }
    catch(SecSystemException ssE) {
    	  cat.info(userName +" Not found in security system");
        throw new NotFoundException(userName +" Not found in security system");
    }

    // The returned user is bound to the current session object.
    SecUserImpl user = new SecUserImpl(userName, prn.getProfile(),
                                       mSession);
    cat.debug("Leaving getUser("+userName+")");
    return user;
  }

  /**
   * Returns group object for the specified <code>name</code>.
   *
   */
  public SecGroup getGroup(String name) throws NotLoggedInException, SecurityServiceException {
    cat.debug("Entering getGroup("+name+")");
    if (!isSessionActive()) {
    	  cat.info("Not logged on");
        throw new NotLoggedInException();
    }

    // No lookup is made, so an unknown group name is not detected here.
    SecGroup group = new SecGroup(name, mSession);
    cat.debug("Leaving getGroup("+name+")");
    return group;
  }

  /**
   * Returns the ACL (Access Control List) identified by
   * <code>aclName</code>.
   * @param aclName name of the ACL to be retrieved.
   * @return SecAcl object with the specified <code>aclName</code>.
   * @exception NotFoundException if ACL name is not found.
   * @exception NotLoggedInException if user is not logged in.
   * @exception SecurityServiceException general exception.
   */
  public SecAcl getAcl(String name) throws NotLoggedInException,
      SecurityServiceException, NotFoundException {
      cat.debug("Entring getAcl("+name+")");
    if (!isSessionActive()) {
    	  cat.info("Not Logged On");
        throw new NotLoggedInException();
    }
    SecSystemAuthorization authz = null;
    try {
      // The authorization is fetched only to prove the name exists. The returned SecAcl is built
      // from the name and the session.
      authz = mSession.getAuthorization(name);
    }
    catch (SecSystemException ssE) {
    	  cat.info("Entitlement does not exist for "+name);
        throw new NotFoundException("Authorization for "+name+
                                    " not found in security system");
    }
    SecAcl acl = new SecAcl(name, mSession);
    cat.debug("Leaving getAcl("+name+")");
    return acl;
    }

  /**
   *
   * Checks to see if user <CODE>userName</CODE> is a member of a group
   * identified by <CODE>groupName</CODE>.
   *
   * @return <CODE>true</CODE> if <CODE>userName</CODE> is a member.
   * <CODE>false</CODE> otherwise.
   *
   */
  public boolean hasGroup(String userName, String groupName) throws
      SecurityServiceException {
    cat.debug("Entering hasGroup("+userName+", "+groupName+")");
    // Membership is checked as a permission on the ACL named "prf_member", with "@prf_id" set to
    // the group name. An unknown user or ACL gives false.
    SecPermission permission = new SecPermission(groupName);
    permission.setAttribute("@prf_id", groupName);
    cat.debug("Leaving hasGroup("+userName+", "+groupName+")");
    return checkPermission(userName, "prf_member", permission);
  }

  /**
   * <code>getPermissions</code> returns an enumeration of permissions
   * user <code>userName</code> have with the ACL <code>aclName</code>.
   *
   * @param aclName ACL name for which permissions should be retrieved.
   * @param userName name of the user.
   * @return enumeration of permissions.
   */
  public Enumeration getPermissions(String userName, String aclName)
      throws NotLoggedInException, SecurityServiceException,
      NotFoundException {
    cat.debug("Entering getPermissions("+aclName+", "+userName+")");
    if (!isSessionActive()) {
    	  cat.info("Not Logged On");
        throw new NotLoggedInException();
    }
    cat.debug("Leaving getPermissions("+aclName+", "+userName+")");
    // The ACL is looked up before the user, so an unknown ACL raises NotFoundException first.
    return getAcl(aclName).getPermissions(getUser(userName));
  }

  /**
   * Checks if <code>perm</code> is implied by the aclName <code>aclName</code>
   * for user <code>userName</code>.
   * @param aclName ACL name.
   * @param userName name of the user.
   * @param perm permission to be checked.
   * @return true if <code>perm</code> is implied by aclName <code>aclName</code>,
   * false if the ACL or the user is not found.
   */
  public boolean checkPermission(String userName, String aclName,
                                 SecPermission perm)
      throws NotLoggedInException, SecurityServiceException {
      // perm is dereferenced for logging before any check, so a null perm throws
      // NullPointerException.
      cat.debug("Entering checkPermission("+aclName+", "
       +userName+", "+perm.toString()+")");
    if (!isSessionActive()) {
    	  cat.info("Not logged on");
        throw new NotLoggedInException();
    }
    SecAcl aclObject=null;
    SecUser userObject = null;
    try {
      // Only NotFoundException is turned into false. Other errors propagate.
      aclObject = getAcl(aclName);
      userObject = getUser(userName);
    } catch (NotFoundException nEx) {
      cat.info("NotFoundException:"+nEx.getMessage());
      cat.debug("Leaving checkPermission("+aclName+", "
        +userName+", "+perm.toString()+"):false");
      return false;
    }
    boolean retPerm = aclObject.checkPermission(userObject, perm);
    cat.debug("Leaving checkPermission("+aclName+", "
                                             +userName+", "+perm.toString()+")"
                                             +((retPerm)?"true":"false"));

    return retPerm;
  }

  /**
   * Changes password for user <code>userName</code>.
   * @param userName name of the user.
   * @param oldPassword old password.
   * @param newPassword new password.
   * @exception NotLoggedInException if user is not logged in.
   * @exception SecurityServiceException general error.
   * @exception NotFoundException if the specified <code>userName</code>
   * is not found in the system.
   */
  public void changePassword(String userName, String oldPassword,
                             String newPassword)
      throws NotLoggedInException, SecurityServiceException, NotFoundException {
    cat.debug("Entering changePassword("+userName+")");
    if (!isSessionActive()) {
    	  cat.info("Not logged on");
        throw new NotLoggedInException();
    }
    // An unknown userName raises NotFoundException before the password is touched.
    getUser(userName).changePassword(oldPassword, newPassword);
    cat.debug("Leaving changePassword("+userName+")");
  }
}
