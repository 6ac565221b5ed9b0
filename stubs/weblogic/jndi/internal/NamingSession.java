/*
 * Part of the WebLogic 6.1 server stand-in: the name space for one caller. A remote client context
 * holds one exported per login; inside the server the caller is the thread's current user.
 */
package weblogic.jndi.internal;

import javax.naming.NamingException;

import weblogic.security.acl.Security;
import weblogic.security.acl.User;

public class NamingSession implements RemoteNaming {
    private final NameSpace space;
    private final User caller;

    /** caller null: the thread's current user at each call. */
    public NamingSession(NameSpace space, User caller) {
        this.space = space;
        this.caller = caller;
    }

    public Object lookup(String[] name) throws NamingException {
        Object o = space.lookup(name);
        if (o instanceof CallerBound) {
            return ((CallerBound) o).forCaller(caller != null ? caller : Security.getCurrentUser());
        }
        return o;
    }

    public void bind(String[] name, Object obj, boolean rebind) throws NamingException {
        space.bind(name, obj, rebind);
    }

    public void unbind(String[] name) throws NamingException {
        space.unbind(name);
    }

    public void createSubcontext(String[] name) throws NamingException {
        space.createSubcontext(name);
    }

    public String[] list(String[] name) throws NamingException {
        return space.list(name);
    }
}
