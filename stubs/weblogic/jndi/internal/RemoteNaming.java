/* Part of the WebLogic 6.1 server stand-in: the server's name space as one client context (one caller) sees it over RMI. */
package weblogic.jndi.internal;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.NamingException;

public interface RemoteNaming extends Remote {
    /** The object bound at the name; a sub-context comes back as a {@link SubContext}. */
    Object lookup(String[] name) throws NamingException, RemoteException;

    void bind(String[] name, Object obj, boolean rebind) throws NamingException, RemoteException;

    void unbind(String[] name) throws NamingException, RemoteException;

    void createSubcontext(String[] name) throws NamingException, RemoteException;

    /** The names bound directly in the context at the name. */
    String[] list(String[] name) throws NamingException, RemoteException;
}
