/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.io.IOException;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;

/** A realm of users, groups, ACLs and permissions. */
public interface BasicRealm {
    String getName();

    User getUser(String name);

    Group getGroup(String name);

    Acl getAcl(String name);

    Permission getPermission(String name);

    void init(String name, Object ownerCredential) throws NotOwnerException;

    void load(String name, Object ownerCredential) throws ClassNotFoundException, IOException, NotOwnerException;
}
