/* Part of the WebLogic 6.1 server stand-in: the t3 entry object; it authenticates each client context through the realm. */
package weblogic.jndi.internal;

import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.Realm;
import weblogic.security.acl.User;

public class T3ServerImpl implements T3Server {
    private final String serverName;
    private final NameSpace space;
    private final int port;
    private final RMIServerSocketFactory ssf;
    private volatile boolean running;
    /** The exported naming sessions themselves: RMI holds exported objects only weakly. */
    private final Set<NamingSession> sessions = ConcurrentHashMap.newKeySet();

    public T3ServerImpl(String serverName, NameSpace space, int port, RMIServerSocketFactory ssf) {
        this.serverName = serverName;
        this.space = space;
        this.port = port;
        this.ssf = ssf;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public RemoteNaming login(String principal, Object credentials) throws NamingException, RemoteException {
        User user = new User("guest");
        if (principal != null) {
            try {
                user = Realm.authenticate(new DefaultUserInfoImpl(principal,
                        credentials != null ? credentials.toString() : null));
            } catch (RuntimeException e) {
                throw new AuthenticationException("authentication of " + principal + " failed: " + e);
            }
            if (user == null) {
                throw new AuthenticationException("authentication of " + principal + " failed");
            }
        }
        NamingSession session = new NamingSession(space, user);
        UnicastRemoteObject.exportObject(session, port, null, ssf);
        sessions.add(session);
        return (RemoteNaming) RemoteObject.toStub(session);
    }

    public String ping() throws RemoteException {
        if (!running) {
            throw new RemoteException(serverName + " is not running yet");
        }
        return serverName;
    }
}
