/* Part of the WebLogic 6.1 server stand-in: what a look-up of a sub-context returns; the client turns it into a context. */
package weblogic.jndi.internal;

import java.io.Serializable;

public class SubContext implements Serializable {
    final String[] path;

    public SubContext(String[] path) {
        this.path = path;
    }
}
