/* Part of the WebLogic 6.1 server stand-in: a binding that gives each caller its own object (a bean home acting for that caller). */
package weblogic.jndi.internal;

import javax.naming.NamingException;

import weblogic.security.acl.User;

public interface CallerBound {
    Object forCaller(User caller) throws NamingException;
}
