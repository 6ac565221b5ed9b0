package zallarex.security.secsystem;

import java.util.Hashtable;

/**
 * Interface to be implemented by the security system's representation
 * of a user.
 */

public interface SecSystemPrincipal {
    /**
     * <code>getId</code> method returns a unique identifier for the user.
     */
    public String getId();

    /**
     * <code>getProfile</code> returns the profile of the user.
     */
    public Hashtable getProfile();
    
    /**
     * Changes the password of the user.
     */
    public void changePassword( String oldPassword, String newPassword)
            throws SecSystemException;
}
