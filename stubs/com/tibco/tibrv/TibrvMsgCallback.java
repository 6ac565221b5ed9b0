/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

public interface TibrvMsgCallback {
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
