/*
 * Part of the WebLogic 6.1 server stand-in: one session bean deployed from the descriptors. Each
 * caller gets its own home (an exported proxy of the home interface) whose create() makes a bean
 * instance (setSessionContext, ejbCreate) behind an exported proxy of the remote interface. Every
 * call runs with Security.getCurrentUser() and getCallerPrincipal() set to that caller.
 */
package weblogic.ejb.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import javax.naming.NamingException;

import weblogic.jndi.internal.CallerBound;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;

public class Deployment implements CallerBound {
    public final String ejbName;
    public final String jndiName;
    final Class<?> home;
    final Class<?> remote;
    final Class<?> beanClass;
    final boolean stateful;
    private final int port;
    private final RMIServerSocketFactory ssf;
    private final Map<String, EJBHome> homes = new ConcurrentHashMap<String, EJBHome>();
    /** The exported homes themselves: RMI holds exported objects only weakly. */
    private final Map<String, Remote> exportedHomes = new ConcurrentHashMap<String, Remote>();
    /** The exported beans, likewise, until removed. */
    private final Map<Remote, Remote> exportedBeans = new ConcurrentHashMap<Remote, Remote>();

    public Deployment(String ejbName, String jndiName, Class<?> home, Class<?> remote, Class<?> beanClass,
            boolean stateful, int port, RMIServerSocketFactory ssf) {
        this.ejbName = ejbName;
        this.jndiName = jndiName;
        this.home = home;
        this.remote = remote;
        this.beanClass = beanClass;
        this.stateful = stateful;
        this.port = port;
        this.ssf = ssf;
    }

    private Remote export(Class<?> iface, InvocationHandler h) throws RemoteException {
        Remote proxy = (Remote) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, h);
        UnicastRemoteObject.exportObject(proxy, port, null, ssf);
        if (h instanceof HomeHandler) {
            exportedHomes.put(((HomeHandler) h).caller.getName(), proxy);
        } else {
            exportedBeans.put(proxy, proxy);
        }
        return RemoteObject.toStub(proxy);
    }

    /** The home acting for the caller. */
    public Object forCaller(User caller) throws NamingException {
        // Homes are kept one per caller name, while WebLogic serves one home to all callers; two
        // users with the same name share a home here.
        EJBHome h = homes.get(caller.getName());
        if (h == null) {
            try {
                h = (EJBHome) export(home, new HomeHandler(caller));
            } catch (RemoteException e) {
                NamingException ne = new NamingException("cannot export the home of " + ejbName);
                ne.setRootCause(e);
                throw ne;
            }
            homes.put(caller.getName(), h);
        }
        return h;
    }

    /** Runs the bean's method as the caller; EJBException becomes RemoteException, as EJB wants. */
    static Object call(User caller, Object target, Method m, Object[] args) throws Throwable {
        User before = Security.setCurrentUser(caller);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof EJBException) {
                throw new RemoteException(t.getMessage(), t);
            }
            throw t;
        } finally {
            Security.setCurrentUser(before);
        }
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args, String text) {
        if (m.getName().equals("equals")) {
            return proxy == args[0];
        }
        if (m.getName().equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        return text;
    }

    class HomeHandler implements InvocationHandler {
        private final User caller;

        HomeHandler(User caller) {
            this.caller = caller;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, m, args, ejbName + " home for " + caller);
            }
            if (m.getName().startsWith("create")) {
                // Every create makes a new bean instance, with no pooling of stateless beans as an
                // EJB container does.
                Object bean = beanClass.getDeclaredConstructor().newInstance();
                BeanHandler bh = new BeanHandler(caller, bean);
                bh.stub = (EJBObject) export(remote, bh);
                SessionContext ctx = (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
                        new Class<?>[] {SessionContext.class}, bh.new Context());
                call(caller, bean, beanClass.getMethod("setSessionContext", SessionContext.class), new Object[] {ctx});
                String name = "ejbC" + m.getName().substring(1);
                call(caller, bean, beanClass.getMethod(name, m.getParameterTypes()), args);
                return bh.stub;
            }
            if (m.getName().equals("remove") && args[0] instanceof Handle) {
                ((Handle) args[0]).getEJBObject().remove();
                return null;
            }
            if (m.getName().equals("remove")) {
                throw new RemoveException("session beans have no primary key");
            }
            // Other home methods, such as getEJBMetaData or getHomeHandle, fail here, though EJB
            // containers support them.
            throw new RemoteException(m.getName() + " is not supported by this server");
        }
    }

    class BeanHandler implements InvocationHandler {
        private final User caller;
        private final Object bean;
        EJBObject stub;

        BeanHandler(User caller, Object bean) {
            this.caller = caller;
            this.bean = bean;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, m, args, ejbName + " of " + caller);
            }
            if (m.getDeclaringClass() == EJBObject.class) {
                String n = m.getName();
                if (n.equals("getEJBHome")) {
                    return forCaller(caller);
                }
                if (n.equals("getHandle")) {
                    return new HandleImpl(stub);
                }
                if (n.equals("isIdentical")) {
                    return stub.equals(args[0]);
                }
                if (n.equals("getPrimaryKey")) {
                    throw new RemoteException("session beans have no primary key");
                }
                // remove
                synchronized (bean) {
                    try {
                        call(caller, bean, beanClass.getMethod("ejbRemove"), null);
                    } finally {
                        try {
                            UnicastRemoteObject.unexportObject((Remote) proxy, true);
                            exportedBeans.remove(proxy);
                        } catch (NoSuchObjectException e) {
                            // removed already
                        }
                    }
                }
                return null;
            }
            Method target = beanClass.getMethod(m.getName(), m.getParameterTypes());
            if (stateful) {
                synchronized (bean) {
                    return call(caller, bean, target, args);
                }
            }
            // Stateless calls are not serialized, so concurrent calls can enter one bean instance
            // at once, whereas an EJB container lets only one thread into an instance at a time.
            return call(caller, bean, target, args);
        }

        /** The bean's SessionContext. */
        class Context implements InvocationHandler {
            public Object invoke(Object proxy, Method m, Object[] args) {
                String n = m.getName();
                if (n.equals("getEJBObject")) {
                    return stub;
                }
                if (n.equals("getCallerPrincipal")) {
                    return Security.getCurrentUser();
                }
                if (n.equals("getEJBHome")) {
                    try {
                        return forCaller(caller);
                    } catch (NamingException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (m.getDeclaringClass() == Object.class) {
                    return objectMethod(proxy, m, args, "SessionContext of " + ejbName);
                }
                // SessionContext methods such as isCallerInRole, getUserTransaction or
                // setRollbackOnly throw here, whereas an EJB container answers them.
                throw new IllegalStateException(n + " is not supported by this server");
            }
        }
    }
}
