/* Stand-in for the java.security.acl API that JDK 14 removed: only the members this project uses. Packed into target/acl-boot.jar for -Xbootclasspath/a. */
package java.security.acl;

public interface AclEntry {
    boolean addPermission(Permission permission);
    boolean checkPermission(Permission permission);
}
