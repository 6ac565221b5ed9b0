/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

/** Receives, through its callback, every message sent on its transport's service whose subject matches. */
public class TibrvListener {
    private final TibrvMsgCallback callback;
    private final String subject;

    public TibrvListener(TibrvMsgCallback callback, TibrvTransport transport, String subject, Object closure)
            throws TibrvException {
        if (callback == null || transport == null || !TibrvTransport.isValidSubject(subject, true)) {
            throw new TibrvException("invalid listener on subject " + subject);
        }
        this.callback = callback;
        this.subject = subject;
        transport.register(this);
    }

    public String getSubject() {
        return subject;
    }

    void deliver(TibrvMsg msg) {
        callback.onMsg(this, new TibrvMsg(msg));
    }
}
