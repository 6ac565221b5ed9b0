package zallarex.security.secsvc;

import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemSession;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import weblogic.security.acl.AclEntryImpl;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.Security;

//

//    CLASS     SecAcl

//



public class SecAcl
implements Acl, Serializable {

    /**
     * One log4j category shared by every SecAcl instance.
     */
    static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance( SecAcl.class.getName() );

    // Ensure that log4j remains configured for the package:
    static {
        // Root logging is configured only when no appender exists yet, so an application that set
        // up log4j first keeps its own setup. The default level is WARN, so the debug and info
        // messages in this class are hidden under that default.
        if ( org.apache.log4j.Category.getRoot().getAllAppenders().hasMoreElements() == false ) {
            org.apache.log4j.BasicConfigurator.configure();
            org.apache.log4j.Category.getRoot().setPriority( org.apache.log4j.Priority.WARN );
        }
    }

    private static int ldapHitCount = 0;

    private String mName = null;

    private SecSystemSession mSession = null;

    /**
     * Holds the single owner given to the first constructor. The second constructor leaves it
     * empty.
     */
    private Vector mOwners;

    /**

    *   We need to cache some permission grants.  The assumption is that
    *   the permissions of a given user don't change often once they have
    *   been established.
    *   The key is the string: "userName|permName" and the value is a Boolean.
    */
    private Hashtable mEntries = new Hashtable( 5 );


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  1   SecAcl()

    //

    //  Purpose:    Constructor.

    //

    //  ------- --- ----- ----------------------------------------------------------

    SecAcl(
            String   name,
            Principal owner,
            SecSystemSession session ) {
        // init() must run first because it creates mOwners. Adding the owner before it would throw
        // NullPointerException.
        cat.debug("Entering SecAcl(" + name + ")" );
        init( name, session );
        mOwners.addElement( owner );
        cat.debug("Leaving SecAcl(" + name + ")" );
    }


    /**
     * Builds an ACL with no owner. SecGroup.hasGroup() creates its "prf_member" ACL this way.
     */
    SecAcl(
            String   name,
            SecSystemSession session ) {
        cat.debug("Entering SecAcl(" + name + ")" );
        init( name, session );
        cat.debug("Leaving SecAcl(" + name + ")" );
    }


    private void init(
            String   name,
            SecSystemSession session ) {
        mName = name;
        mSession = session;
        mOwners = new Vector( 1 );
    }

    public String getName() {
        return mName;
    }


    /**
     * Lists the user's privileges in the security system, together with the grants already cached
     * by checkPermission(). Cached denials are skipped. The result holds permission names as
     * Strings, not Permission objects.
     */
    public Enumeration getPermissions( Principal user ) {
        cat.debug("Entering getPermissions(" + user.getName() + ")");
        Vector v = new Vector( 5 );
        int posi;
        String permName;
        String prnName = user.getName();

        try {
            Vector privs = mSession.getAuthorization( mName ).getPrivileges( user );
            for ( int x = 0; privs != null && x < privs.size(); x++ ) {
                mEntries.put( prnName + "|" + privs.elementAt( x ), Boolean.TRUE );
            }
        }
        catch ( zallarex.security.secsystem.SecSystemException exc ) {
            cat.info( "SecAcl.getPermissions() got SecSystemException: " + exc );
        }

        // A copy is walked, so a check that caches a new answer meanwhile does not break the walk.
        Set set = ((Hashtable)mEntries.clone()).entrySet();
        // The prefix ends with the separator, so user "al" does not match the key "alice|read".
        String keyPrefix = prnName + "|";
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            if ( key.startsWith( keyPrefix ) ) {
                Boolean val = (Boolean)entry.getValue();
                if ( val.booleanValue() == true ) {
                    // The permission name is the text after the last '|', for example "alice|read"
                    // gives "read". entries() splits at the first '|' instead, so the two differ
                    // when a name contains '|'.
                    posi = key.lastIndexOf( '|' );
                    permName = key.substring( posi + 1 );
                    v.addElement( permName );
                }
            }
        }

        cat.debug("Leaving getPermissions(" + user.getName() + ")");
        return v.elements();
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  2.  checkPermission()

    //

    //  Purpose:    Interface method implemenation.  Returns whether or not "user"

    //              has a certain "permission" to the object protected by this Acl.

    //

    //  Params:     user        (i)  User whose permissions are needed.

    //              permission  (i)  Permission being requested.

    //

    //  Returns:    true        - The user has the specified permission.

    //              false       - The user does not have the specified permission.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean checkPermission(
            Principal user,
            Permission permission
    ) {

        // Both names are read before the type checks, so a null user or permission throws
        // NullPointerException instead of returning false.
        String permName = permission.toString();
        String prnName = user.getName();

        cat.debug("Entering checkPermission(" + user.toString() + ", " + permName + ")");
        cat.debug("The Acl is:" + getName() );

        // Make sure we have a SecUser.

        if ( user instanceof SecUser == false ) {
            cat.info( prnName + " not an instance of SecUser" );
            return false;
        }


        // Make sure we have the secsystem permission object.

        if ( permission instanceof SecPermission == false ) {
            cat.info( permission.toString() + " not an instance of SecPermission" );
            return false;
        }


        SecPermission perm = (SecPermission)permission;


        boolean retPerm;
        String key;
        Boolean val;

        // If a cache entry exists, that's all we need.

        key = prnName + "|" + permName;

        // The key is "userName|permName", for example "alice|read". Denials are cached as well as
        // grants, and nothing removes entries, so any answer the security system gave holds for
        // the life of this ACL.
        val = (Boolean)mEntries.get( key );

        if ( val != null ) {
            if ( val.booleanValue() == true ) {
                cat.debug( "Perm is true" );
                return true;
            }
            else {
                cat.debug( "Perm is false" );
                return false;
            }
        }


        // Looks like we have to do some work

        cat.debug( "Not cached. Hit the security system" );


        // Starts as a denial so that a failed lookup returns false.
        retPerm = false;

        try {

            // The protected resource is found by this ACL's name.
            SecSystemAuthorization authz = mSession.getAuthorization( mName );


            // Check whether caller has "permission" to resource protected by "mName".

            retPerm = authz.checkAccess( user, perm.getName() );

        }
        catch ( zallarex.security.secsystem.SecSystemException exc ) {
            // The exception is logged and not rethrown. The call answers false without caching it,
            // so the next check asks the security system again.
            cat.info( "SecAcl.checkPermission() got SecSystemException: " + exc );
            return retPerm;
        }

        cat.debug( "Returning from checkPermission() " + retPerm );

        // Two threads that miss the cache at the same time both query the security system, and the
        // later put wins.
        mEntries.put( key, new Boolean( retPerm ) );

        return retPerm;
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  3   setName()             NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public void setName(
            Principal caller,
            String name)
    throws
    NotOwnerException {

        // Throws an unchecked exception rather than the declared NotOwnerException.
        throw new UnsupportedOperationException("getPermissions() is not supported!!!");

    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  4.  addEntry()            NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean addEntry(
            Principal caller,
            AclEntry entry) {

        throw new UnsupportedOperationException("getPermissions() is not supported!!!");

    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  5   removeEntry()         NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean removeEntry(
            Principal caller,
            AclEntry entry) {

        throw new UnsupportedOperationException("getPermissions() is not supported!!!");

    }


    /**
    *   Builds one AclEntry per principal from the cached granted permissions.
    */
    public Enumeration entries() {
        // Entries are built only from cached results, so the output depends on which checks have
        // already run.
        BasicRealm realm = Security.getRealm();
        Hashtable retT = new Hashtable();
        String prinName;
        int pos;

        // A copy is walked, as in getPermissions().
        Set set = ((Hashtable)mEntries.clone()).entrySet();
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            // The principal is the text before the first '|' and the permission is the rest, for
            // example "alice|read" gives "alice" and "read".
            pos = key.indexOf( '|' );
            prinName = key.substring( 0, pos );
            String permName = key.substring( pos + 1 );
            boolean val = ((Boolean)entry.getValue()).booleanValue();
            if ( val == false ) {
                continue;
            }
            // Denials were skipped above, so val is always true here. The key becomes, for
            // example, "alice|true", which gathers all of one principal's grants into one
            // AclEntry.
            String otherKey = prinName + "|" + String.valueOf( val );
            AclEntry se = (AclEntry)retT.get( otherKey );
            if ( se == null ) {
                Principal prin = realm.getUser( prinName );
                se = new AclEntryImpl( prin );
                retT.put( otherKey, se );
            }
            // A new SecPermission carries only the name. Attributes set at check time are not kept
            // in the cache.
            Permission perm = new SecPermission( permName );
            se.addPermission( perm );
        }

        // One entry per principal that has at least one cached grant. Hashtable gives no ordering.
        return retT.elements();
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  7.  addOwner()          NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean addOwner(
            Principal caller,
            Principal owner) throws NotOwnerException {

        throw new UnsupportedOperationException("getPermissions() is not supported!!!");
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  8.  deleteOwner()         NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean deleteOwner(
            Principal caller,
            Principal owner) throws NotOwnerException, LastOwnerException {

        throw new UnsupportedOperationException("getPermissions() is not supported!!!");
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  9.  isOwner()             NOT SUPPORTED

    //

    //  Purpose:    Interface method implementation.  Not supported by SecSVC.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean isOwner(
            Principal owner) {

        throw new UnsupportedOperationException("getPermissions() is not supported!!!");

    }

}
