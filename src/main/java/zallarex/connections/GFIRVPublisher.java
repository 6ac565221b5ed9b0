/*
 * Sends GFIRVMessage objects on the transport the factory gave it. The subject is set on each
 * message just before it is sent.
 */
package zallarex.connections;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvTransport;

import zallarex.entities.GFIRVMessage;

/**
 * GFIRVPublisher
 * Sends messages for an application on a subject.
 */
public class GFIRVPublisher {

    private String appId;
    private TibrvTransport transport;

    /**
     * Package-private, so publishers come only from GFIRVFactory.
     */
    GFIRVPublisher(String appId, TibrvTransport transport) {
        this.appId = appId;
        this.transport = transport;
    }

    public void publish(String subject, GFIRVMessage msg) throws GFIRVConnectionException {
        try {
            // Overwrites any send subject the wrapped message already had.
            msg.getTibrvMsg().setSendSubject(subject);
            transport.send(msg.getTibrvMsg());
        } catch (TibrvException e) {
            // The app id and subject are added to the text so the failing sender can be
            // identified.
            throw new GFIRVConnectionException(appId + " cannot publish on " + subject + ": " + e.getMessage(), e);
        }
    }
}
