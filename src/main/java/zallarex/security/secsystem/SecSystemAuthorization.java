package zallarex.security.secsystem;

import java.security.Principal;
import java.util.Vector;

/**
 * This interface defines the access control authorization of a principal in the system.
 * These methods are exposed to the client applications
 */
public interface SecSystemAuthorization {
    /**
     * This method allows one to retrieve the underlying system's unique identifier for
     * this resource. If the underlying system does not have unique identifiers, one can use 
     * null as the identifier. In that case, the identifier for the resource is the resource
     * name that one used to retrieve it.
     * @return The system's unique-id for the resource
     */
    public String getId();
    
    /**
     * Method that adds a privilege to a resource
     * @param prin The principal for which the privilege is being added
     * @param perm The privilege expressed as a string
     */
    public void addPrivilege(Principal prin, String perm) throws SecSystemException;
    /**
     * Defines a method interface for an authorization. This is typically
     * used to check if a particular authorization allows access
     * Typically this method would be used on a security service whose underlying Authorization
     * mechanism objects are explicitly loaded
     * @param prin The role (learned from a ticket)
     * @param typeP The type of privilege requested
     * @return <code>true</code> if the access is allowed on this object, <code>
     *         false</code> if it is not.
     */
    public boolean checkAccess(Principal prin, String typeP);
    /**
     * This method returns all privileges for a principle on a particular resource
     * @param principle is role
     * @return vector<String> 
     */
    public Vector getPrivileges(Principal principle) throws SecSystemException;
}
