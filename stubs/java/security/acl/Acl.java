/* Stand-in for the java.security.acl API that JDK 14 removed: only the members this project uses. Packed into target/acl-boot.jar for -Xbootclasspath/a. */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl extends Owner {
    void setName(Principal caller, String name) throws NotOwnerException;
    String getName();
    boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;
    boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;
    Enumeration<Permission> getPermissions(Principal user);
    Enumeration<AclEntry> entries();
    boolean checkPermission(Principal principal, Permission permission);
}
