/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends messages to the listeners of every transport on the same service in this JVM, on the
 * sender's thread. Subjects are dot-separated elements; a listener's "*" matches one element and a
 * trailing ">" one or more.
 */
public abstract class TibrvTransport {
    private static final Map<String, List<TibrvListener>> buses = new HashMap<String, List<TibrvListener>>();
    private final String service;

    TibrvTransport(String service) {
        this.service = (service == null || service.trim().length() == 0) ? "7500" : service.trim();
    }

    public void send(TibrvMsg msg) throws TibrvException {
        String subject = msg.getSendSubject();
        if (subject == null) {
            throw new TibrvException("message has no send subject");
        }
        List<TibrvListener> targets = new ArrayList<TibrvListener>();
        synchronized (buses) {
            List<TibrvListener> bus = buses.get(service);
            if (bus != null) {
                for (TibrvListener l : bus) {
                    if (matches(l.getSubject(), subject)) {
                        targets.add(l);
                    }
                }
            }
        }
        for (TibrvListener l : targets) {
            l.deliver(msg);
        }
    }

    void register(TibrvListener listener) {
        synchronized (buses) {
            List<TibrvListener> bus = buses.get(service);
            if (bus == null) {
                buses.put(service, bus = new ArrayList<TibrvListener>());
            }
            bus.add(listener);
        }
    }

    static boolean isValidSubject(String subject, boolean wildcards) {
        if (subject == null || subject.length() == 0) {
            return false;
        }
        String[] e = subject.split("\\.", -1);
        for (int i = 0; i < e.length; i++) {
            if (e[i].length() == 0 || (!wildcards && (e[i].equals("*") || e[i].equals(">")))
                    || (e[i].equals(">") && i != e.length - 1)) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(String pattern, String subject) {
        String[] p = pattern.split("\\.");
        String[] s = subject.split("\\.");
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">")) {
                return s.length > i;
            }
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
                return false;
            }
        }
        return p.length == s.length;
    }
}
