/* Part of the WebLogic 6.1 server stand-in: the object a t3:// URL reaches (bound in the RMI registry on the t3 port). */
package weblogic.jndi.internal;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.NamingException;

public interface T3Server extends Remote {
    String REGISTRY_NAME = "weblogic.T3Server";

    /**
     * Authenticates the principal and credentials through the realm (guest when the principal is
     * null) and returns the name space as that user sees it; a refusal is an AuthenticationException.
     */
    RemoteNaming login(String principal, Object credentials) throws NamingException, RemoteException;

    /** The server's name, when it is running. */
    String ping() throws RemoteException;
}
