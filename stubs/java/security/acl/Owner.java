/* Stand-in for the java.security.acl API that JDK 14 removed: only the members this project uses. Packed into target/acl-boot.jar for -Xbootclasspath/a. */
package java.security.acl;

import java.security.Principal;

public interface Owner {
    boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;
    boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException;
    boolean isOwner(Principal owner);
}
