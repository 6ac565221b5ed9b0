package zallarex.security.weblogic61;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.ListableRealm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;

public class ListableRealmImpl extends BasicRealmImpl implements ListableRealm {

    /**
     * Initialize the debug logger for the calling class.
     */
    static Category cat;
    static {
        cat = Category.getInstance( ListableRealmImpl.class.getName());
        if ( !cat.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            cat.getRoot().setPriority( Priority.INFO);
        }
    }

    public ListableRealmImpl() {
        super("DTIRealm");
    }

    /**
     * Returns an enumeration of the users permitted in this realm.
     * @return Enumeration of the users
     */
    public Enumeration getUsers() {
        cat.debug("getUsers");

        // Must create this table in order to eliminate duplicates; it is keyed by user name
        Hashtable userT = new Hashtable();

        Enumeration grpList = getGroups();
        while (grpList.hasMoreElements()) {
            Group grp = (Group) grpList.nextElement();
            Enumeration principalList = grp.members();
            while (principalList.hasMoreElements()) {
                Principal prin = (Principal) principalList.nextElement();
                userT.put(prin.getName(), prin);
            }
        }

        // Add the known users that were not found through a group
        BasicRealm realm = Security.getRealm();
        Enumeration e = currentUserList.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (userT.containsKey(name))
                continue;
            User user = null;
            if (realm instanceof CachingRealm)
                user = ((CachingRealm) realm).getUser(name);
            else if (realm != null)
                user = realm.getUser(name);
            else
                user = getUser(name);
            // A name the realm no longer knows is left out
            if (user != null)
                userT.put(name, user);
        }

        return userT.elements();
    }

    /**
     * Returns an enumeration of the groups implemented in this realm.
     * @return Enumeration of the groups
     */
    public Enumeration getGroups() {

        cat.debug("getGroups");

        return getGroupsFromProfiles();

    }

    /**
     * Returns an enumeration of the ACLs implemented in this realm.
     * @return Enumeration of the ACLs
     */
    public Enumeration getAcls() {

        cat.debug("getAcls");

        // Look up each ACL by name
        Vector v = new Vector();
        BasicRealm realm = Security.getRealm();
        Enumeration e = currentAclList.keys();
        while (e.hasMoreElements()) {
            Acl acl = null;
            if (realm instanceof CachingRealm) acl = ((CachingRealm) realm).getAcl((String) e.nextElement());
            else acl = getAcl((String) e.nextElement());
            v.addElement(acl);
        }

        return v.elements();
    }

    /**
     * Returns all the permissions defined in this Realm.
     * @return Enumeration of the permissions
     */
    public Enumeration getPermissions() {

        cat.debug("getPermissions");

        // Look up each permission by name
        Vector v = new Vector();
        BasicRealm realm = Security.getRealm();
        Enumeration e = currentPermList.keys();
        while (e.hasMoreElements()) {
            Permission perm = null;
            if (realm instanceof CachingRealm) perm = ((CachingRealm) realm).getPermission((String) e.nextElement());
            else perm = getPermission((String) e.nextElement());
            v.addElement(perm);
        }

        return v.elements();
    }

    private static final String REALMNAME = "DTIRealm";

}
