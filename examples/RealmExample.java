/*
 * Runs the custom realm the way WebLogic would and prints what it answers. It makes the system
 * user current, installs a CachingRealm that wraps ListableRealmImpl, and runs init and load. It
 * then looks up two users and authenticates three times: with the password, with the credential
 * the first login returned, and with a wrong password. Next it lists a group's members, checks a
 * permission on an ACL as the logged-in user, and finally lists every user, group, ACL and
 * permission. Each of the five arguments falls back to a built-in default when it is absent.
 */
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Enumeration;

import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.FileRealm;
import weblogic.security.acl.Realm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import zallarex.security.secsvc.SecUser;
import zallarex.security.weblogic61.ListableRealmImpl;

/**
 * Does what WebLogic does with the custom realm: creates ListableRealmImpl under the caching realm
 * (fallback: the file realm fileRealm.properties), calls init and load, then looks users, groups
 * and ACLs up and authenticates, printing the results.
 * bin/run RealmExample [user password group acl permission]
 */
public class RealmExample {
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "alice";
        String password = args.length > 1 ? args[1] : "alicepw01";
        String group = args.length > 2 ? args[2] : "traders";
        String aclName = args.length > 3 ? args[3] : "fx.trade";
        String perm = args.length > 4 ? args[4] : "view";

        User system = new User("system");
        // The system user is made current before the realm is built, and init and load below also
        // receive it as the calling user.
        Security.setCurrentUser(system);
        CachingRealm realm = new CachingRealm(new ListableRealmImpl(), FileRealm.load("fileRealm.properties"), 60000);
        // The realm is installed before init and load run, so the static Realm.authenticate calls
        // further down go through a realm that is already installed.
        Security.setRealm(realm);
        realm.init("DTIRealm", system);
        realm.load("DTIRealm", system);

        System.out.println("getUser(" + user + "): " + realm.getUser(user).getClass().getName());
        System.out.println("getUser(system): " + realm.getUser("system").getClass().getName());
        User u = Realm.authenticate(new DefaultUserInfoImpl(user, password));
        System.out.println("authenticate(" + user + ", password): " + u);
        // The credential the first login returned is passed in the password slot. This needs u to
        // be a SecUser.
        String ticket = String.valueOf(((SecUser) u).getCredential());
        System.out.println("authenticate(" + user + ", ticket): " + Realm.authenticate(new DefaultUserInfoImpl(user, ticket)));
        try {
            // A refusal can come back as a RuntimeException, which the catch reports, or as a
            // plain return value, which is printed.
            System.out.println("authenticate(" + user + ", wrong password): " + Realm.authenticate(new DefaultUserInfoImpl(user, "wrong")));
        } catch (RuntimeException e) {
            System.out.println("authenticate(" + user + ", wrong password): refused, " + e);
        }
        Group g = realm.getGroup(group);
        System.out.print("getGroup(" + group + "):");
        // An unknown group gets an empty enumeration, so the line ends up holding only the label.
        for (Enumeration e = g != null ? g.members() : new java.util.Vector().elements(); e.hasMoreElements();) {
            System.out.print(" " + e.nextElement());
        }
        System.out.println();
        // The ACL lookup and the permission check run as the authenticated user, not as system.
        Security.setCurrentUser(u);
        Acl acl = realm.getAcl(aclName);
        System.out.println("getAcl(" + aclName + ").checkPermission(" + user + ", " + perm + "): "
                + (acl != null && acl.checkPermission(u, realm.getPermission(perm)) ? "granted" : "denied"));
        String[] lists = {"users", "groups", "acls", "permissions"};
        // All four enumerations are fetched before any of them is printed.
        Enumeration[] values = {realm.getUsers(), realm.getGroups(), realm.getAcls(), realm.getPermissions()};
        for (int i = 0; i < lists.length; i++) {
            System.out.print(lists[i] + ":");
            while (values[i].hasMoreElements()) {
                Object o = values[i].nextElement();
                // An ACL prints its name; every other element prints through its toString.
                System.out.print(" " + (o instanceof Acl ? ((Acl) o).getName() : o));
            }
            System.out.println();
        }
        // Stops the JVM even when threads started by the realm are still alive.
        System.exit(0);
    }
}
