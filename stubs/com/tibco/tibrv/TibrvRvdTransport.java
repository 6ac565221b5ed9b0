/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

/** A transport on an RV service; network and daemon are accepted and not used inside the JVM. */
public class TibrvRvdTransport extends TibrvTransport {
    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        super(service);
    }
}
