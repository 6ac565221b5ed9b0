/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

public class TibrvException extends Exception {
    public TibrvException(String msg) {
        super(msg);
    }
}
