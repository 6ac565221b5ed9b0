/* Stand-in for the java.security.acl API that JDK 14 removed: only the members this project uses. Packed into target/acl-boot.jar for -Xbootclasspath/a. */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
    boolean addMember(Principal user);
    boolean removeMember(Principal user);
    boolean isMember(Principal member);
    Enumeration<? extends Principal> members();
}
