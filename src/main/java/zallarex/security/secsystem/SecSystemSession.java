package zallarex.security.secsystem;

/**
 * Interface to be implemented by the security system's object
 * representation of a session. All the methods represent blocking 
 * calls, so the implementation is responsible for wrapping them in 
 * threads if the underlying calls do not support async calls.
 */
public interface SecSystemSession {
    /**
    * Logs into the specified session
    * @param user The user id
    * @param userPassword The user's password
    */ 
    public void login(String user, String userPassword)
        throws SecSystemException;

    /**
     * With the String overload above, a bare null second argument is ambiguous at compile time.
     * Callers must pass a typed variable or a cast.
     */
    public void login(String user, SecSystemCredential credential)
        throws SecSystemException;

    public void authenticate(String user, SecSystemCredential credential)
        throws SecSystemException;

    public SecSystemCredential authenticateWithPassword
            (String user, String userPassword) throws SecSystemException;

   /**
    * Checks if the user is already logged in or not.
    */
   public boolean isLoggedIn();

   /**
    * Logs out of the current session. 
    */
   public void logout();

   /**
    * Returns the ticket that got created from the payload 
    */
   public SecSystemCredential getTicket() throws SecSystemException;

   /**
    * Returns the principal entity for the underlying system for a user from
    * its name. The name uniquely identifies the principal.
    */
   public SecSystemPrincipal getPrincipal(String name) 
       throws SecSystemException;

   /**
    * Returns the authorization that needs to be checked for access.
    */
   public SecSystemAuthorization getAuthorization(String name) 
       throws SecSystemException;
}
