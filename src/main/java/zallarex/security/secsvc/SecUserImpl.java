package zallarex.security.secsvc;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.PermissionDeniedException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecurityServiceErrorCode;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * A named user bound to a security-system session. Every operation that needs the session throws
 * NotLoggedInException when it is null.
 */
public class SecUserImpl implements SecUser, Serializable
{
    static Category cat = Category.getInstance( SecUserImpl.class.getName() );
    static
    {
    	// Installs a console configuration only when log4j has no root appender yet, so an
    	// existing configuration is kept. A root priority of WARN hides this class's debug and
    	// info output.
    	if ( !Category.getRoot().getAllAppenders().hasMoreElements() )
    	{
    		BasicConfigurator.configure ();
    		cat.getRoot().setPriority ( Priority.WARN );
    	}
    }

    private String mName;
    private Hashtable mProfile;
    /**
     * The ticket and the session are not serialized: a copy read back holds neither, so it answers
     * as a user that is not logged on.
     */
    private transient Object mTicket;
    protected transient SecSystemSession mSession = null;

    /**
     * Its identity hash tells instances apart in debug output, because hashCode is name-based and
     * equal-named users share it. An empty array, unlike a plain Object, is serializable.
     */
    private Object dummy = new Object[0];
    /**
     * Shared by all instances. It maps each user name to the last ticket obtained for it, and
     * loginIdCache maps tickets back to names. Each successful authentication overwrites both, and
     * nothing in this class removes entries.
     */
    private static Hashtable ticketCache;
    private static Hashtable loginIdCache;

    static
    {
        ticketCache  = new Hashtable();
        loginIdCache = new Hashtable();
    }

    public SecUserImpl( String name, Hashtable tbl, SecSystemSession session )
    {
        cat.debug ( "Entering SecUserImpl(" + name + ")" );
        mName     = name;
        mProfile  = tbl;
        mSession  = session;
        // Picks up the last ticket cached for this name by any earlier instance, so getCredential
        // and toString can return a ticket before this instance has authenticated.
        mTicket   = ticketCache.get( name );
        cat.debug ( "user debugHashCode = " + debugHashCode() );
        cat.debug ( "user cachedTicket = " + ( mTicket != null ? "present" : "none" ) );
        cat.debug ( "Leaving SecUserImpl(" + name + ")" );
    }

   /**
     * Get the name of this user.
     *
     * @return The identifying name of this user.
     */

    public String getName()
    {
        return mName;
    }

    /**
     * Returns whether another object is equal to this object.
     *
     * <p>Two user objects are equal if and only if they have the same user
     *    name.</p>
     *
     * @param another The users Object to compare to.
     * @return <code>true</code> if and only if <code>another</code> is equal
     *         to this user.
     */

    public boolean equals( Object another )
    {
        if ( another == null )
            return false;

        if ( ! ( another instanceof SecUserImpl ) )
            return false;

        SecUserImpl otherUser = ( SecUserImpl ) another;

        // Equality and hashCode depend on the name alone, so instances with different sessions or
        // tickets are equal when their names match. A null name makes both throw
        // NullPointerException.
        return getName().equals( otherUser.getName() );
    }

    public String toString()
    {
        // Once a ticket is held, its string stands for the user; until then, the name does.
        Object ticket = getCredential();

        if ( ticket != null )
            return ticket.toString();

        return getName();
    }

    /**
     * Returns an integer hash code for this user.
     *
     * @return An integer hash code for the user.
     */
    public int hashCode()
    {
        return getName().hashCode();
    }

  /**
   * Authenticates the user.
   *
   * @param passwd Credential (password or ticket).
   * @return True if password (or ticket) was correct.
   * @throws zallarex.security.exception.AuthenticationException
   */

    public boolean authenticate ( String passwd ) throws NotLoggedInException,
                                                         AuthenticationException,
                                                         SecurityServiceException,
                                                         NotFoundException

    {
        cat.debug ( "Entering authenticate(passwd)" );
        if ( ( mSession == null ) )
        {
            cat.info ( "Not logged on" );
            throw new NotLoggedInException();
        }
        // The cast selects the Object overload; without it this call would resolve to this same
        // method and recurse. A null password reaches that overload as a non-String and fails with
        // "Invalid credential type".
        boolean retStatus = authenticate ( (Object)passwd );
        cat.debug ( "Leaving authenticate():" + ( retStatus ? "true" : "false" ) );
        return retStatus;
    }

  /**
   * Authenticates the user.
   *
   * @param credential Credential (password or ticket).
   * @return True if password (or ticket) was correct.
   * @throws zallarex.security.exception.AuthenticationException
   */

    public boolean authenticate ( Object credential ) throws NotLoggedInException,
                                                             AuthenticationException,
                                                             SecurityServiceException,
                                                             NotFoundException
    {
        cat.debug ( "Entering authenticate(credential)" );
        // Cleared before anything else, so a failed attempt leaves getCredential returning null,
        // even one rejected for having no session. The static caches keep the previous ticket.
        mTicket = null;

        if ( ( mSession == null ) )
        {
            cat.info ( "Not logged on" );
            throw new NotLoggedInException();
        }

        SecSystemCredential ticket = null;
        if ( credential instanceof SecSystemCredential )
        {
            cat.debug ( "Ticket has been passed" );
            ticket = (SecSystemCredential)credential;

            try {
                cat.debug ( "Name:" + getName() );
                mSession.login ( getName(), ticket );
                mTicket = mSession.getTicket();
                ticketCache.put ( getName(), mTicket );
                loginIdCache.put ( mTicket, getName() );
            }
            catch (SecSystemException ssE)
            {
                cat.info ( "SecSystemException:" + ssE.getMessage() );
                // The error code is passed through unmapped here, unlike the password path below.
                throw new AuthenticationException ( ssE.getErrorCode(), ssE.getMessage() );
            }
            cat.debug ( "Leaving authenticate(credential):true" );
            return true;
        }
        else if ( credential instanceof String )
        {
            cat.debug ( "String has been passed" );
            String credString = (String)credential;

            try {
                // The string is tried as a ticket first. A SecSystemException from parsing it, or
                // from logging in with it, sends control to the catch below, which retries the
                // same string as a clear password. An expired ticket is rejected with code 105
                // before any login.
                ticket = SecurityServiceFactory.createSecSystemCredential (credString);
                cat.debug ( "String is a ticket" );
                if ( ticket.hasExpired() )
                {
                    cat.info ( "Ticket has expired" );
                    throw new AuthenticationException ( SecurityServiceErrorCode.RefreshTicket );
                }
                mSession.login ( getName(), ticket );
                mTicket = mSession.getTicket();
                ticketCache.put ( getName(), mTicket );
                loginIdCache.put ( mTicket, getName() );
            }
            catch ( SecSystemException ce )
            {
                cat.debug ( "SecSystemException:" + ce.getMessage() );
                cat.debug ( "String is a password for " + getName() );
                try
                {
                    // If its not a ticket, assume its a clear password
                    mSession.login ( getName(), credString );
                    mTicket = mSession.getTicket();
                    ticketCache.put ( getName(), mTicket );
                    loginIdCache.put ( mTicket, getName() );
                }
                catch (SecSystemException ssE)
                {
                    // Security-system code 104 becomes NotFoundException. Every other code goes
                    // through mapErrorCode, so codes without a mapping arrive as -1.
                    if ( ssE.getErrorCode() == SecSystemException.NotFound )
                    {
                        cat.info ( "NotFound:" + ssE.getMessage() );
                        throw new NotFoundException ( ssE.getMessage() );
                    }
                    else
                    {
                        cat.info ( "SecSystemException:" + ssE.getMessage() );
                        throw new AuthenticationException ( mapErrorCode(ssE.getErrorCode()),
                                                            ssE.getMessage() );
                    }
                }
            }
            cat.debug ( "Leaving authenticate(credential):true" );
            return true;
        }
        else
        {
            cat.info ( "Invalid credential type" );
            throw new AuthenticationException ( "Invalid credential type" );
        }
    }

    /**
     * authenticateProxy
     *
     * @param credential Object
     * @throws AuthenticationException
     * @throws SecurityServiceException
     * @return The ticket string, or null if the authentication results report an exception.
     */
    public String authenticateProxy ( Object credential ) throws NotLoggedInException,
                                                        AuthenticationException,
                                                        SecurityServiceException
    {
        cat.debug ( "Entering authenticateProxy(credential)" );
        String retVal = null;
        mTicket = null;

        if ( ( mSession == null ) )
        {
            cat.info ( "Not logged on" );
            throw new NotLoggedInException();
        }

        cat.debug ( "user debugHashCode = " + debugHashCode() );

        SecSystemCredential ticket = null;
        if ( credential instanceof SecSystemCredential )
        {
            cat.debug ( "Ticket has been passed to authenticateProxy" );
            ticket = (SecSystemCredential)credential;

            try {
                cat.debug ( "Name in authenticateProxy:" + getName() );
                mSession.authenticate ( getName(), ticket );
                retVal = ticket.toString();
                // Unlike authenticate, this caches the passed credential itself rather than the
                // session's ticket.
                mTicket = ticket;
                ticketCache.put ( getName(), mTicket );
                loginIdCache.put ( mTicket, getName() );
            }
            catch (SecSystemException ssE)
            {
                cat.info ( "SecSystemException:" + ssE.getMessage() );
                throw new AuthenticationException ( ssE.getErrorCode(), ssE.getMessage() );
            }
            cat.debug ( "Leaving authenticateProxy(credential):true" );
            return retVal;
        }
        else if ( credential instanceof String )
        {
            cat.debug ( "String has been passed" );
            String credString = (String)credential;

            try {
                try
                {
                    // Here any exception while parsing, not only SecSystemException, means "not a
                    // ticket", and the string is then used as a password.
                    ticket = SecurityServiceFactory.createSecSystemCredential ( credString );
                }
                catch (Exception exc)
                {
                    ticket = null;
                }
                if ( ticket != null )
                {
                    cat.debug ( "String is a ticket" );
                    if ( ticket.hasExpired() )
                    {
                        cat.info ( "Ticket has expired" );
                        throw new AuthenticationException ( SecurityServiceErrorCode.RefreshTicket );
                    }
                    mSession.authenticate ( getName(), ticket );
                    mTicket = ticket;
                    ticketCache.put ( getName(), mTicket );
                    loginIdCache.put ( mTicket, getName() );
                    retVal = credString;
                }
                else
                {
                    // If its not a ticket, assume its a clear password
                    ticket = mSession.authenticateWithPassword ( getName(), credString );
                    mTicket = ticket;
                    // A password authentication that yields no ticket becomes a
                    // SecSystemException, so the catch below reports it as an
                    // AuthenticationException.
                    if ( mTicket == null )
                    {
                        cat.info ( "authenticateWithPassword did not return a ticket" );
                        throw new SecSystemException ( "authenticateWithPassword did not return a ticket" );
                    }
                    ticketCache.put ( getName(), mTicket );
                    loginIdCache.put ( mTicket, getName() );
                    retVal = ticket.toString();
                }
            }
            catch (SecSystemException ce)
            {
                    cat.info ( "SecSystemException:" + ce.getMessage() );
                    throw new AuthenticationException ( ce.getErrorCode(), ce.getMessage() );
            }
            // Check the results of authenticate.
            try {
                // Runs only after a successful String authentication. If this thread has a
                // recorded authentication exception, null is returned instead of the ticket,
                // although mTicket and both caches were already updated. The ticket-object path
                // above never consults these results.
                zallarex.security.secsvc.SecurityServiceFactory.checkAuthenticationResults();
            }
            catch (SecSvcException exc)
            {
                return null;
            }
            cat.debug ( "Leaving authenticateProxy(credential):true" );
            return retVal;
        }
        else
        {
            cat.info ( "Invalid credential type" );
            throw new AuthenticationException ( "Invalid credential type" );
        }
    }

    // Maps a security system error code to a security service error code.
    private int mapErrorCode(int err)
    {
        switch (err)
        {
            case SecSystemException.Success:
            return SecurityServiceErrorCode.Success;

            case SecSystemException.AuthenticationFailed:
            return SecurityServiceErrorCode.AuthenticationFailed;

            case SecSystemException.ChangePassword:
            return SecurityServiceErrorCode.ChangePassword;

            case SecSystemException.RefreshTicket:
            return SecurityServiceErrorCode.RefreshTicket;

            case SecSystemException.PasswordTooShort:
            return SecurityServiceErrorCode.PasswordTooShort;

            case SecSystemException.PasswordProhibited:
            return SecurityServiceErrorCode.PasswordProhibited;

            default:
            return SecurityServiceErrorCode.Failure;
        }
    }
  /**
   * Returns the credential of the user.
   *
   * @return The ticket of the user, or null if not authenticated.
   */
    public Object getCredential()
    {
        return mTicket;
    }

  /**
   * External credentials are not supported.
   *
   * @throws PermissionDeniedException Always.
   */
    public Object getExternalCredential ( Object externalSystem ) throws SecurityServiceException
    {
        throw new PermissionDeniedException();
    }

   /**
     * Returns a list of the permissions the current user has for the
     * specified security entity.
     *
     * @param entitlementName The fully qualified name of the desired
     *        security product entity.
     * @return An enumeration of the permissions associated with the
     *         current user and the specified security entity.
     * @throws zallarex.security.exception.NotLoggedInException
     *         Thrown if the user is not logged in.
     * @throws zallarex.security.exception.SecurityServiceException
     *         Thrown if the authorization service fails.
     * @throws zallarex.security.exception.NotFoundException
     *         Thrown if the entity specified by entitlementName does not
     *         exist.
     */

    public Enumeration getPermissions ( String entitlementName ) throws NotLoggedInException,
                                                                        SecurityServiceException,
                                                                        NotFoundException
    {
        cat.debug ( "getPermissions(" + entitlementName + ")" );
        if ( ( mSession == null ) )
        {
            cat.info ( "Not logged on" );
            throw new NotLoggedInException();
        }

        SecAcl aclObj = new SecAcl ( entitlementName, mSession );

        Enumeration retEnum = aclObj.getPermissions ( this );
        cat.debug ( "Leaving getPermissions()" );
        return retEnum;
    }

  /**
   * Change the user password.
   *
   * @param oldPassword The current password.
   * @param newPassword The new password.
   * @throws zallarex.security.exception.NotLoggedInException
   * @throws zallarex.security.exception.SecurityServiceException
   * @throws zallarex.security.exception.NotFoundException
   */

    public void changePassword ( String oldPassword, String newPassword ) throws NotLoggedInException,
                                                                                  SecurityServiceException,
                                                                                  NotFoundException
    {
        cat.debug ( "changePassword()" );
        if ( ( mSession == null ) )
        {
            cat.info ( "Not logged on" );
            throw new NotLoggedInException();
        }
        SecSystemPrincipal prn = null;
        try
        {
            // Any lookup failure is reported as NotFoundException, whatever its error code.
            prn = mSession.getPrincipal ( mName );
        }
        catch (SecSystemException ssE)
        {
            cat.info ( "Unknown user " + mName );
            throw new NotFoundException ( "Unknown user " + mName );
        }

        try {
            prn.changePassword ( oldPassword, newPassword );
        }
        catch (SecSystemException ssE)
        {
            cat.info ( "SecSystemException:" + ssE.getMessage() );
            throw new SecurityServiceException ( mapErrorCode(ssE.getErrorCode()), ssE.getMessage() );
        }
        cat.debug ( "Leaving changePassword()" );
    }

  /**
   * Returns the profile of the user.
   *
   * @return The profile of the user.
   * @throws zallarex.security.exception.SecurityServiceException
   */

    public Hashtable getProfile() throws SecurityServiceException
    {
        // Returns the table given to the constructor itself, so changes made through it are seen
        // by this user.
        return mProfile;
    }

  /**
   * Returns the login information for the user.
   *
   * @return Always null; login information is not available.
   */

    public Hashtable getLoginInfo()
    {
        return null;
    }

    // Hash code identifying this particular instance, used in debug output.
    public int debugHashCode()
    {
        return dummy.hashCode();
    }

    /**
     * Returns the last ticket cached for this name by any instance, or null.
     */
    public static SecSystemCredential findCredential ( String loginId )
    {
        return (SecSystemCredential) ticketCache.get ( loginId );
    }

    /**
     * Lookup relies on the credential's equals and hashCode; returns null for a ticket never
     * cached.
     */
    public static String findLoginId ( SecSystemCredential ticket )
    {
        return (String) loginIdCache.get ( ticket );
    }

}
