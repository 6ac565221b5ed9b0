/*
 * Stand-in for WebLogic 6.1's weblogic.jndi.WLInitialContextFactory. With PROVIDER_URL t3://host:port
 * it reaches the stand-in server (weblogic.Server) over RMI on that port, which authenticates
 * SECURITY_PRINCIPAL/SECURITY_CREDENTIALS through its realm (guest without them). Without
 * PROVIDER_URL, inside the server, it gives the server's own name space.
 */
package weblogic.jndi;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import weblogic.jndi.internal.RemoteNaming;
import weblogic.jndi.internal.T3Server;
import weblogic.jndi.internal.WLContext;

public class WLInitialContextFactory implements InitialContextFactory {
    /** The name space of the server running in this JVM, set by weblogic.Server. */
    private static volatile RemoteNaming serverNaming;

    public static void setServerNaming(RemoteNaming naming) {
        serverNaming = naming;
    }

    /** The stand-in server's entry object at a t3://host:port URL. */
    public static T3Server connect(String url) throws NamingException {
        try {
            URI uri = new URI(url.trim());
            if (!"t3".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
                throw new ConfigurationException("not a t3://host:port URL: " + url);
            }
            return (T3Server) LocateRegistry.getRegistry(uri.getHost(), uri.getPort()).lookup(T3Server.REGISTRY_NAME);
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            CommunicationException ce = new CommunicationException("cannot reach " + url + ": " + e);
            ce.setRootCause(e);
            throw ce;
        }
    }

    public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
        Object url = env != null ? env.get(Context.PROVIDER_URL) : null;
        if (url == null) {
            if (serverNaming == null) {
                throw new ConfigurationException("no " + Context.PROVIDER_URL + " and no server in this JVM");
            }
            return new WLContext(serverNaming, new String[0], env);
        }
        Object principal = env.get(Context.SECURITY_PRINCIPAL);
        Object credentials = env.get(Context.SECURITY_CREDENTIALS);
        try {
            RemoteNaming naming = connect(url.toString()).login(principal != null ? principal.toString() : null,
                    credentials);
            return new WLContext(naming, new String[0], env);
        } catch (RemoteException e) {
            CommunicationException ce = new CommunicationException("cannot reach " + url + ": " + e);
            ce.setRootCause(e);
            throw ce;
        }
    }
}
