/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.io.Serializable;

/** A user name with a password (or a ticket given in its place). */
public class DefaultUserInfoImpl implements UserInfo, Serializable {
    private final String name;
    private final String password;

    public DefaultUserInfoImpl(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
