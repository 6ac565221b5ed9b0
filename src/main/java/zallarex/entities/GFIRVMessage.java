package zallarex.entities;

import com.tibco.tibrv.TibrvMsg;

/**
 * GFIRVMessage
 * A Rendezvous message together with the subject it is sent on or was received on.
 */
public class GFIRVMessage {

    private TibrvMsg msg;
    private String subject;

    public GFIRVMessage(TibrvMsg msg, String subject) {
        this.msg = msg;
        this.subject = subject;
    }

    public TibrvMsg getTibrvMsg() {
        return msg;
    }

    public String getSubject() {
        return subject;
    }

    public String toString() {
        return subject + " " + msg;
    }
}
