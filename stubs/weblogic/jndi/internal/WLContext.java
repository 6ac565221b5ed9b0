/* Part of the WebLogic 6.1 server stand-in: a JNDI context over the server's name space, remote (t3) or inside the server. */
package weblogic.jndi.internal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class WLContext implements Context {
    private final RemoteNaming naming;
    private final String[] prefix;
    private final Hashtable<Object, Object> env;

    public WLContext(RemoteNaming naming, String[] prefix, Hashtable<?, ?> env) {
        this.naming = naming;
        this.prefix = prefix;
        this.env = env != null ? new Hashtable<Object, Object>(env) : new Hashtable<Object, Object>();
    }

    /** WebLogic's name syntax: components separated by '.' or '/'. */
    private String[] path(String name) {
        List<String> parts = new ArrayList<String>();
        for (String p : prefix) {
            parts.add(p);
        }
        for (String p : name.split("[./]")) {
            if (p.length() > 0) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    private String[] path(Name name) {
        String[] parts = new String[prefix.length + name.size()];
        System.arraycopy(prefix, 0, parts, 0, prefix.length);
        for (int i = 0; i < name.size(); i++) {
            parts[prefix.length + i] = name.get(i);
        }
        return parts;
    }

    private static NamingException communication(RemoteException e) {
        CommunicationException ce = new CommunicationException(e.getMessage());
        ce.setRootCause(e);
        return ce;
    }

    private Object lookup(String[] path) throws NamingException {
        try {
            Object o = naming.lookup(path);
            return o instanceof SubContext ? new WLContext(naming, ((SubContext) o).path, env) : o;
        } catch (RemoteException e) {
            throw communication(e);
        }
    }

    private void bind(String[] path, Object obj, boolean rebind) throws NamingException {
        try {
            naming.bind(path, obj, rebind);
        } catch (RemoteException e) {
            throw communication(e);
        }
    }

    private void unbind(String[] path) throws NamingException {
        try {
            naming.unbind(path);
        } catch (RemoteException e) {
            throw communication(e);
        }
    }

    private Context createSubcontext(String[] path) throws NamingException {
        try {
            naming.createSubcontext(path);
            return new WLContext(naming, path, env);
        } catch (RemoteException e) {
            throw communication(e);
        }
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(path(name));
    }

    public Object lookup(String name) throws NamingException {
        return lookup(path(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(path(name), obj, false);
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(path(name), obj, false);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        bind(path(name), obj, true);
    }

    public void rebind(String name, Object obj) throws NamingException {
        bind(path(name), obj, true);
    }

    public void unbind(Name name) throws NamingException {
        unbind(path(name));
    }

    public void unbind(String name) throws NamingException {
        unbind(path(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(path(name));
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(path(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(path(name));
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return list(path(name));
    }

    private NamingEnumeration<NameClassPair> list(String[] path) throws NamingException {
        try {
            final String[] names = naming.list(path);
            final List<NameClassPair> pairs = new ArrayList<NameClassPair>();
            for (String n : names) {
                // Each pair gets a null class name in this stub, whereas JNDI providers such as
                // WebLogic's report the class of the bound object.
                pairs.add(new NameClassPair(n, null));
            }
            return new NamingEnumeration<NameClassPair>() {
                private int i;

                public boolean hasMore() {
                    return i < pairs.size();
                }

                public NameClassPair next() {
                    return pairs.get(i++);
                }

                public boolean hasMoreElements() {
                    return hasMore();
                }

                public NameClassPair nextElement() {
                    return next();
                }

                public void close() {
                }
            };
        } catch (RemoteException e) {
            throw communication(e);
        }
    }

    /**
     * listBindings always throws in this stub, while the Context contract, which WebLogic's own
     * context follows, enumerates each binding together with its object.
     */
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException("listBindings");
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException("listBindings");
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    /**
     * This stub simply unbinds, so it also removes a non-empty context or a plain object, where
     * Context.destroySubcontext throws ContextNotEmptyException or NotContextException.
     */
    public void destroySubcontext(Name name) throws NamingException {
        unbind(name);
    }

    public void destroySubcontext(String name) throws NamingException {
        unbind(name);
    }

    public NameParser getNameParser(Name name) {
        return new NameParser() {
            public Name parse(String n) throws NamingException {
                CompositeName c = new CompositeName();
                for (String p : n.split("[./]")) {
                    if (p.length() > 0) {
                        c.add(p);
                    }
                }
                return c;
            }
        };
    }

    public NameParser getNameParser(String name) {
        return getNameParser((Name) null);
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) {
        return prefix.length() == 0 ? name : prefix + "." + name;
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return env.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() {
        return (Hashtable<?, ?>) env.clone();
    }

    /**
     * close releases nothing here: the naming session exported at login stays exported and stays
     * held in the server's set of sessions.
     */
    public void close() {
    }

    public String getNameInNamespace() {
        return NameSpace.join(prefix, prefix.length);
    }
}
