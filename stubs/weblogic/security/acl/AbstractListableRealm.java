/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of a custom realm. Authentication goes through getUser(UserInfo); listing is empty unless
 * the realm lists its own.
 */
public abstract class AbstractListableRealm implements ListableRealm {
    private final String auditName;
    private Object delegator;

    protected AbstractListableRealm(String auditName) {
        this.auditName = auditName;
    }

    public Object getDelegator() {
        return delegator;
    }

    public void setDelegator(Object delegator) {
        this.delegator = delegator;
    }

    /** The user for the user info, or null when it is refused. */
    public User authenticate(UserInfo userInfo) {
        return getUser(userInfo);
    }

    /** A realm that authenticates overrides this; the base knows no passwords. */
    public User getUser(UserInfo userInfo) {
        return null;
    }

    public Enumeration getUsers() {
        return new Vector().elements();
    }

    public Enumeration getGroups() {
        return new Vector().elements();
    }

    public Enumeration getAcls() {
        return new Vector().elements();
    }

    public Enumeration getPermissions() {
        return new Vector().elements();
    }

    public String toString() {
        return auditName;
    }
}
