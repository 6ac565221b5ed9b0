/*
 * Stand-in for WebLogic 6.1's file realm (fileRealm.properties), the caching realm's fallback:
 * users with passwords, groups and ACLs read from a plain properties file:
 *   user.<name>=<password>
 *   group.<name>=<member>,<member>
 *   acl.<permission>.<resource>=<user or group>,...   (everyone: any user)
 */
package weblogic.security.acl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Answers realm queries from one Properties object, which load fills from a file at the given path
 * or, when no such file exists, from a class path resource of that name. Users, groups and ACLs
 * come from keys starting with user., group. and acl.; getUser(UserInfo) matches a
 * DefaultUserInfoImpl's password against the stored text, and other UserInfo types get null.
 * FileGroup and FileAcl read the same shared properties and settle membership through covers,
 * which follows group lines up to a depth limit and lets everyone match any name. Changes are
 * refused: group members return false, ACL edits throw NotOwnerException, and init and
 * load(String, Object) do nothing.
 */
public class FileRealm extends AbstractListableRealm {
    private final Properties props;

    public FileRealm(Properties props) {
        super("wl_default_realm");
        this.props = props;
    }

    /** Reads the file at the path, or else the class path resource of that name. */
    public static FileRealm load(String location) throws IOException {
        Properties p = new Properties();
        InputStream in = FileRealm.class.getClassLoader().getResourceAsStream(location);
        if (new java.io.File(location).isFile()) {
            if (in != null) {
                in.close();
            }
            in = new FileInputStream(location);
        }
        if (in == null) {
            throw new IOException("file realm not found: " + location);
        }
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return new FileRealm(p);
    }

    public String getName() {
        return "wl_default_realm";
    }

    private List<String> list(String key) {
        String v = props.getProperty(key);
        if (v == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String s : v.split(",")) {
            if (s.trim().length() > 0) {
                names.add(s.trim());
            }
        }
        return names;
    }

    public User getUser(String name) {
        return props.getProperty("user." + name) != null ? new User(name) : null;
    }

    public User getUser(UserInfo userInfo) {
        if (!(userInfo instanceof DefaultUserInfoImpl)) {
            return null;
        }
        String pwd = props.getProperty("user." + userInfo.getName());
        return pwd != null && pwd.equals(((DefaultUserInfoImpl) userInfo).getPassword())
                ? new User(userInfo.getName()) : null;
    }

    public Group getGroup(String name) {
        List<String> members = list("group." + name);
        return members != null ? new FileGroup(name, members) : null;
    }

    /** Whether the named user is the principal, or a member of it (a group, or everyone). */
    boolean covers(String principal, String user, int depth) {
        if (principal.equals(user) || "everyone".equals(principal)) {
            return true;
        }
        List<String> members = list("group." + principal);
        if (members == null || depth > 8) {
            return false;
        }
        for (String m : members) {
            if (covers(m, user, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    public Acl getAcl(String name) {
        for (String key : props.stringPropertyNames()) {
            if (name.equals(resourceOf(key))) {
                return new FileAcl(name);
            }
        }
        return null;
    }

    /** The resource of an acl.<permission>.<resource> key, else null. */
    private static String resourceOf(String key) {
        int dot = key.indexOf('.', 4);
        return key.startsWith("acl.") && dot > 4 ? key.substring(dot + 1) : null;
    }

    public Permission getPermission(String name) {
        return new NamedPermission(name);
    }

    public void init(String name, Object ownerCredential) {
    }

    public void load(String name, Object ownerCredential) {
    }

    public Enumeration getUsers() {
        Vector<User> v = new Vector<User>();
        for (String key : new java.util.TreeSet<String>(props.stringPropertyNames())) {
            if (key.startsWith("user.")) {
                v.add(new User(key.substring(5)));
            }
        }
        return v.elements();
    }

    public Enumeration getGroups() {
        Vector<Group> v = new Vector<Group>();
        for (String key : new java.util.TreeSet<String>(props.stringPropertyNames())) {
            if (key.startsWith("group.")) {
                v.add(getGroup(key.substring(6)));
            }
        }
        return v.elements();
    }

    public Enumeration getAcls() {
        Vector<Acl> v = new Vector<Acl>();
        List<String> seen = new ArrayList<String>();
        for (String key : new java.util.TreeSet<String>(props.stringPropertyNames())) {
            String resource = resourceOf(key);
            if (resource != null && !seen.contains(resource)) {
                seen.add(resource);
                v.add(new FileAcl(resource));
            }
        }
        return v.elements();
    }

    /** A permission known by its name. */
    static class NamedPermission implements Permission, Serializable {
        private final String name;

        NamedPermission(String name) {
            this.name = name;
        }

        public boolean equals(Object o) {
            return o instanceof Permission && name.equals(o.toString());
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    class FileGroup extends User implements Group {
        private final List<String> members;

        FileGroup(String name, List<String> members) {
            super(name);
            this.members = members;
        }

        public boolean addMember(Principal user) {
            return false;
        }

        public boolean removeMember(Principal user) {
            return false;
        }

        public boolean isMember(Principal member) {
            for (String m : members) {
                if (covers(m, member.getName(), 0)) {
                    return true;
                }
            }
            return false;
        }

        public Enumeration<? extends Principal> members() {
            Vector<User> v = new Vector<User>();
            for (String m : members) {
                v.add(new User(m));
            }
            return v.elements();
        }
    }

    /** The file's ACL of one resource: acl.<permission>.<resource> lines. A permission is matched by name. */
    class FileAcl implements Acl, Serializable {
        private final String name;

        FileAcl(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean checkPermission(Principal principal, Permission permission) {
            List<String> granted = list("acl." + permission + "." + name);
            if (granted == null) {
                return false;
            }
            for (String g : granted) {
                if (covers(g, principal.getName(), 0)) {
                    return true;
                }
            }
            return false;
        }

        public Enumeration<Permission> getPermissions(Principal user) {
            Vector<Permission> v = new Vector<Permission>();
            for (String key : props.stringPropertyNames()) {
                if (name.equals(resourceOf(key))) {
                    Permission p = new NamedPermission(key.substring(4, key.indexOf('.', 4)));
                    if (checkPermission(user, p)) {
                        v.add(p);
                    }
                }
            }
            return v.elements();
        }

        public Enumeration<AclEntry> entries() {
            return Collections.enumeration(Collections.<AclEntry>emptyList());
        }

        public void setName(Principal caller, String name) throws NotOwnerException {
            throw new NotOwnerException();
        }

        public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException {
            throw new NotOwnerException();
        }

        public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException {
            throw new NotOwnerException();
        }

        public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException {
            throw new NotOwnerException();
        }

        public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException {
            throw new NotOwnerException();
        }

        public boolean isOwner(Principal owner) {
            return false;
        }

        public String toString() {
            return name;
        }
    }
}
