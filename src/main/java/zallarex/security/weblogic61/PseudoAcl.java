package zallarex.security.weblogic61;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.Security;

/**
 * This class implements a dummy ACL in which the permissions are already
 * checked against the underlying security service.  The constructor is
 * package visible so that only classes in this package can instantiate
 * this class.
 */
public class PseudoAcl implements Acl, java.io.Serializable {

    /**
     * Initialize the debug logger for the calling class.
     */
    static Category cat;
    static {
        cat = Category.getInstance(PseudoAcl.class.getName());
        if ( !cat.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            cat.getRoot().setPriority( Priority.WARN);
        }
    }

    /**
     * Package-private constructor so that only classes in the same
     * package can create this.
     */
    PseudoAcl( String name) {
        cat.debug( "Entering PseudoAcl(" + name + ")");
        mName = name;
        cat.debug( "Leaving PseudoAcl(" + name + ")");
    }

    /**
     * Gets the name of this Acl.
     */
    public String getName() {

        return mName;

    }

    /**
     * Returns the permissions associated with the specified principal.  This
     * method does not enumerate the permissions - the underlying security
     * service does that, so an empty enumeration is returned.
     * @param user the principal to whom the permissions are mapped.
     */
    public Enumeration getPermissions( Principal user) {

        cat.debug( "Entering getPermissions(" + user.getName() + ")");

        Enumeration rtn = new Vector().elements();

        cat.debug( "Leaving getPermissions(" + user.getName() + ")");
        return rtn;

    }

    /**
     * Returns true if the permission is granted to the specified Principal.
     * @param user the principal to check permission for
     * @param perm the permission to check
     */
    public boolean checkPermission( Principal user, Permission perm) {
        cat.debug("Entering checkPermission(" + user.toString() + ", " + perm.toString() + ")");

        cat.debug("The Acl is: " + getName());
        if ("system".equals(user.getName())) return true;

        if (initBySystemComplete || "system".equals(user.getName())) return true;
        {
            // On the first check by a non-system user, clear the realm's ACL cache once
            initBySystemComplete = true;
            cat.debug("initBySystemComplete = " + initBySystemComplete);

            BasicRealm realm = Security.getRealm();
            if (realm instanceof CachingRealm) {
                cat.debug("CLEARING ACL CACHE");
                ((CachingRealm) realm).clearAclCaches();
            }
        }
        return true;
    }

    /**
     * Renaming this Acl is not supported; this method does nothing.
     */
    public void setName(Principal caller, String name) throws NotOwnerException {
    }

    /**
     * Entries are handled by the underlying security service, so this
     * method does nothing and returns false.
     */
    public boolean addEntry( Principal owner, AclEntry entry) {
        return false;
    }

    /**
     * Always returns false.
     */
    public boolean removeEntry(Principal owner, AclEntry entry) {
        return false;
    }

    /**
     * Always returns empty enumeration.
     * @return An empty enumeration
     */
    public Enumeration entries() {
        return new Vector().elements();
    }

    /**
     * Returns false, always.
     */
    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException {

        return false;

    }

    /**
     * Returns false, always
     */
    public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException {

        return false;

    }

    /**
     * Returns false.
     */
    public boolean isOwner(Principal caller) {

        return false;

    }

    private String mName = null;

    private static boolean initBySystemComplete = false;

}
