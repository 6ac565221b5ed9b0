package zallarex.security.secsvc;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.SecurityServiceException;

import java.util.Enumeration;

/**
 * Contract for a security service. SecurityServiceFactory creates implementations by class name
 * through Class.newInstance, so each needs a no-argument constructor the factory can reach. Each
 * getSecurityService call returns a fresh instance, so no state is shared between callers through
 * the factory. Per the documentation below, isSessionActive turns true after login or
 * authenticate, and logout invalidates the session's credentials. hasGroup declares no
 * NotLoggedInException, so it cannot report a missing session that way. changePassword here
 * declares no NotFoundException, unlike SecUserImpl.changePassword.
 */
public interface SecurityService {
    /**
     * Plain string constants whose values equal their names; nothing in this interface refers to
     * them.
     */
    public final static String Login = "Login";
    public final static String Logout = "Logout";

  /**
   * Set the callback interface for challenge/response response
   */
    public Callback setChallengeCallback (Callback callback)
                 throws SecurityServiceException;

 /**
   * Is the session to the security service active ?
   *
   * @return
   *        True - if login() or authenticate() has been called.
   */
    public boolean isSessionActive();

  /**
   * Authenticate the user creating a new authentication session. The user name
   * supplied must be unique.
   *
   * @param user      The underlying user name.
   *
   * @param userInfo  Information IS NOT KNOWN.
   *
   * @throws zallarex.security.exception.AuthenticationException
   * @throws zallarex.security.exception.SecurityServiceException
   */
    public void login ( String user, Object userInfo )
                 throws AuthenticationException,
                        SecurityServiceException;
  /**
   * Authenticate the user creating a new authentication session. The user name
   * supplied must be unique.
   *
   * @param user      The underlying user name.
   *
   * @param userInfo  Information IS NOT KNOWN.
   *
   * @return
   *        Credentials associated with the authenticated user, null if none
   *        are available.
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   */
    public Object authenticate ( String user, Object userInfo )
                 throws NotLoggedInException,
                        SecurityServiceException;

  /**
   * Log out of an old authentication session. The credentials associated with
   * the session are invalidated.
   *
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   */
    public void logout()
                 throws NotLoggedInException,
                        SecurityServiceException;

  /**
   * Returns the current authenticated user.
   *
   * @return
   *        <code>SecUser</code> object representing the current user.
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   * @throws zallarex.security.exception.NotFoundException
   */
    public SecUser getUser()
                 throws NotLoggedInException,
                        SecurityServiceException,
                        NotFoundException;

   /**
    * Returns the specified user.
    *
    * @param userName
    *        Name of the user whose information is to be retrieved.
    * @return <code>SecUser</code> object representing the named user.
    * @throws zallarex.security.exception.NotLoggedInException
    * @throws zallarex.security.exception.SecurityServiceException
    * @throws zallarex.security.exception.NotFoundException
    */
    public SecUser getUser( String userName )
                 throws NotLoggedInException,
                        SecurityServiceException,
                        NotFoundException;

   /**
    * Returns the specified group.
    *
    * @param groupName
    *        Fully qualified name of the group whose information is to be
    *        retrieved.
    * @return <code>SecGroup</code> object representing the named group.
    * @throws zallarex.security.exception.NotLoggedInException
    * @throws zallarex.security.exception.SecurityServiceException
    * @throws zallarex.security.exception.NotFoundException
    */
    public SecGroup getGroup( String groupName )
                 throws NotLoggedInException,
                        SecurityServiceException,
                        NotFoundException;

   /**
    * Returns the specified Access Control List.
    *
    * @param aclName
    *        Fully qualified name of the ACL whose information is to be
    *        retrieved.
    * @return <code>SecAcl</code> object representing the named ACL.
    * @throws zallarex.security.exception.NotLoggedInException
    * @throws zallarex.security.exception.SecurityServiceException
    * @throws zallarex.security.exception.NotFoundException
    */
    public SecAcl getAcl( String aclName )
                 throws NotLoggedInException,
                        SecurityServiceException,
                        NotFoundException;

  /**
   * Returns whether the given user is a member of the specified collaboration
   * group, either explicitly or implicitly.
   *
   * @param user Name of the user to check..
   *
   * @param groupName
   *        Fully qualified name of the collaboration group to check.
   * @return <code>true</code> if and only if the user is a member of
   *        the specified collaboration group.
   * @throws zallarex.security.exception.SecurityServiceException
   */
    public boolean hasGroup( String user,
                             String groupName )
                 throws SecurityServiceException;
    /**
     *  Fetch the permissions granted for the specified entitlementName.
     *
     * @param user
     *        Name of the user.
     * @param entitlementName The fully qualified name of the desired
     *        entitlement (ACL).
     * @return An enumeration of the permissions associated with the
     *   specified security entity.
     * @exception NotLoggedInException
     * @exception SecurityServiceException
     * @exception NotFoundException
     */
    public Enumeration getPermissions(String user, String entitlementName)
                throws NotLoggedInException,
                       SecurityServiceException,
                       NotFoundException;

  /**
   * Checks whether the given user has been granted permission to access
   * the specified area of functionality with permissions group specified by
   * <code>permission</code>.
   *
   * @param user Name of the user to check..
   *
   * @param entitlementName Fully qualified name of the entitlement item to
   * check permissions on.
   *
   * @param permission The permission to check for.
   *
   * @return <code>true</code> if and only if the user has the
   * specified permission.
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   */

    public boolean checkPermission( String user,
                                    String entitlementName,
                                    SecPermission permission )
                 throws NotLoggedInException,
                        SecurityServiceException;

  /**
   * Change the user password.
   *
   * @param user  The user name.
   *
   * @param oldPassword The current password.
   * @param newPassword The new password.
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   */

    public void changePassword ( String user, String oldPassword, String newPassword )
                 throws NotLoggedInException,
                        SecurityServiceException;
}
