/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.io.Serializable;
import java.security.Principal;

public class User implements Principal, Serializable {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Principal && name.equals(((Principal) o).getName());
    }

    public int hashCode() {
        return name.hashCode();
    }
}
