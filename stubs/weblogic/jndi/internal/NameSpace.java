/*
 * Part of the WebLogic 6.1 server stand-in: the server's name space, a tree of contexts. Names are
 * split at '.' and '/' as WebLogic does; bind creates the contexts a name passes through.
 */
package weblogic.jndi.internal;

import java.util.Map;
import java.util.TreeMap;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Keeps names in nested TreeMaps, where a Map value is a context. bind creates the contexts a name
 * passes through, but lookup, unbind and list throw NameNotFoundException or NotContextException
 * at the first missing or non-context component, naming the components up to it joined with '.'.
 * rebind never replaces a context.
 */
public class NameSpace {
    private final Map<String, Object> root = new TreeMap<String, Object>();

    @SuppressWarnings("unchecked")
    private Map<String, Object> context(String[] name, int len, boolean create) throws NamingException {
        Map<String, Object> ctx = root;
        for (int i = 0; i < len; i++) {
            Object o = ctx.get(name[i]);
            if (o == null && create) {
                o = new TreeMap<String, Object>();
                ctx.put(name[i], o);
            }
            if (o == null) {
                throw new NameNotFoundException(join(name, i + 1));
            }
            if (!(o instanceof Map)) {
                throw new NotContextException(join(name, i + 1));
            }
            ctx = (Map<String, Object>) o;
        }
        return ctx;
    }

    static String join(String[] name, int len) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            b.append(i > 0 ? "." : "").append(name[i]);
        }
        return b.toString();
    }

    /** The bound object, or a SubContext for a context. */
    public synchronized Object lookup(String[] name) throws NamingException {
        if (name.length == 0) {
            return new SubContext(name);
        }
        Object o = context(name, name.length - 1, false).get(name[name.length - 1]);
        if (o == null) {
            throw new NameNotFoundException(join(name, name.length));
        }
        return o instanceof Map ? new SubContext(name) : o;
    }

    public synchronized void bind(String[] name, Object obj, boolean rebind) throws NamingException {
        if (name.length == 0) {
            throw new NamingException("empty name");
        }
        Map<String, Object> ctx = context(name, name.length - 1, true);
        Object old = ctx.get(name[name.length - 1]);
        if (old != null && (!rebind || old instanceof Map)) {
            throw new NameAlreadyBoundException(join(name, name.length));
        }
        ctx.put(name[name.length - 1], obj);
    }

    public synchronized void unbind(String[] name) throws NamingException {
        if (name.length == 0) {
            throw new NamingException("empty name");
        }
        context(name, name.length - 1, false).remove(name[name.length - 1]);
    }

    public synchronized void createSubcontext(String[] name) throws NamingException {
        if (name.length == 0) {
            throw new NameAlreadyBoundException("");
        }
        Map<String, Object> ctx = context(name, name.length - 1, false);
        if (ctx.containsKey(name[name.length - 1])) {
            throw new NameAlreadyBoundException(join(name, name.length));
        }
        ctx.put(name[name.length - 1], new TreeMap<String, Object>());
    }

    public synchronized String[] list(String[] name) throws NamingException {
        return context(name, name.length, false).keySet().toArray(new String[0]);
    }
}
