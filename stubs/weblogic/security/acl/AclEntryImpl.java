/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Vector;

public class AclEntryImpl implements AclEntry {
    private final Principal principal;
    private final Vector<Permission> perms = new Vector<Permission>();

    public AclEntryImpl(Principal principal) {
        this.principal = principal;
    }

    public boolean addPermission(Permission permission) {
        if (perms.contains(permission)) {
            return false;
        }
        return perms.add(permission);
    }

    public boolean checkPermission(Permission permission) {
        return perms.contains(permission);
    }

    public String toString() {
        return principal + "=" + perms;
    }
}
