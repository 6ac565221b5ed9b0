/*
 * Opens Rendezvous listeners on the transport the factory gave it, one for each addSubject call.
 */
package zallarex.connections;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTransport;

/**
 * GFIRVSubscriber
 * Listens for an application on subjects (wildcards allowed) and hands each message to a callback.
 */
public class GFIRVSubscriber {

    private String appId;
    private TibrvTransport transport;

    /**
     * Package-private, so subscribers come only from GFIRVFactory.
     */
    GFIRVSubscriber(String appId, TibrvTransport transport) {
        this.appId = appId;
        this.transport = transport;
    }

    /**
     * Each call adds a further listener on the same transport. The returned listener is what the
     * caller keeps in order to stop it.
     */
    public TibrvListener addSubject(String subject, TibrvMsgCallback callback) throws GFIRVConnectionException {
        try {
            // The app id is passed as the listener's closure, so the callback receives it with
            // each message.
            return new TibrvListener(callback, transport, subject, appId);
        } catch (TibrvException e) {
            throw new GFIRVConnectionException("Cannot listen on " + subject + ": " + e.getMessage(), e);
        }
    }
}
