/* Stand-in for the java.security.acl API that JDK 14 removed: only the members this project uses. Packed into target/acl-boot.jar for -Xbootclasspath/a. */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable {
    boolean setPrincipal(Principal user);
    Principal getPrincipal();
    boolean addPermission(Permission permission);
    boolean checkPermission(Permission permission);
    Enumeration<Permission> permissions();
    Object clone();
}
