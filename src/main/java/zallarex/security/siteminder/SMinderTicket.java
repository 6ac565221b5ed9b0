/*
 * Wraps a session's id and spec as a credential that can be rebuilt from its string form, "<length
 * of id>:<id><spec>", and written back the same way by toString. Tickets made by create count as
 * already validated. Tickets parsed from a string check the session once, on the first hasExpired
 * or isValid call, and keep that result. Equality and the hash code depend only on the session id.
 */
package zallarex.security.siteminder;

import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;

import netegrity.siteminder.javaagent.SessionDef;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class SMinderTicket implements SecSystemCredential {

    // Setup a Logger
    static Category cat = Category.getInstance(SMinderTicket.class.getName());
    static {
        if (!Category.getRoot().getAllAppenders().hasMoreElements()) // if no appenders are found,
        {
            BasicConfigurator.configure(); // add a default one
            Category.getRoot().setPriority(Priority.WARN); // the default priority got changed
        }
    }

    /**
     * Used for sessions that are already valid, so both validation flags are set and no later
     * check is made.
     */
    static SMinderTicket create(SessionDef sd) {
        SMinderTicket ticket = new SMinderTicket();
        ticket.sd = sd;
        // The hash is cached once from the id, matching equals, which also compares ids only.
        ticket.myHashCode = ticket.sd.id.hashCode();
        ticket.performedValidation = true;
        ticket.isValidSession = true;
        return ticket;
    }

    private SessionDef sd;
    private int myHashCode;
    private boolean performedValidation = false;
    private boolean isValidSession = false;

    private SMinderTicket() { }

    // Ticket format: <length of id>:<id><spec>
    public SMinderTicket(String ticketString)
    throws SecSystemException {
        try {
            int start = 0;
            // The first ':' ends the length prefix, so the id itself may contain ':' characters.
            int end = ticketString.indexOf(':');
            if (end < 0) {
                throw (new SecSystemException("Invalid ticket string"));
            }
            String idlenstr = ticketString.substring(start, end);
            int idlen = Integer.parseInt(idlenstr);
            // For "3:abcXYZ", idlen is 3, the id is "abc" and the spec is "XYZ". A length past the
            // end of the string, or a negative one, throws an index exception that the catch below
            // rethrows as SecSystemException.
            String id = ticketString.substring(end + 1, end + 1 + idlen);
            String spec = ticketString.substring(end + 1 + idlen);
            cat.debug(">>>>>>>>>>>>>> ticket string length: " + ticketString.length());
            cat.debug(">>>>>>>>>>>>>> id length: " + id.length());
            cat.debug(">>>>>>>>>>>>>> spec length: " + spec.length());
            sd = new SessionDef();
            sd.id = id;
            sd.spec = spec;
            myHashCode = sd.id.hashCode();
        }
        catch (Exception exc) {
            if (exc instanceof SecSystemException) {
                throw ((SecSystemException) exc);
            } else {
                throw (new SecSystemException(exc.toString()));
            }
        }
    }

    /**
     * Rebuilds the same format the string constructor parses, so parsing this output gives an
     * equal ticket.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(sd.id.length());
        buf.append(":");
        buf.append(sd.id);
        buf.append(sd.spec);
        return (buf.toString());
    }

    /**
     * Only the first call asks SMinderSession to validate. Later calls return the stored result,
     * so a session that lapses after that first check still reports as not expired.
     */
    public boolean hasExpired() {
        if (!performedValidation) {
            performedValidation = true;
            boolean isValid = SMinderSession.validateSession(sd);
            if (isValid) {
                isValidSession = true;
                return false;
            } else {
                isValidSession = false;
                return true;
            }
        } else {
            return !isValidSession;
        }
    }

    public boolean isValid() {
        if (hasExpired()) {
            return false;
        }
        return true;
    }

    public String getUserId() {
        // the user id is not known to the ticket; a placeholder is returned
        return ("??????");
    }

    public int hashCode() {
        return (myHashCode);
    }

    /**
     * Tickets from create and tickets parsed from a string are equal whenever their session ids
     * match, whatever their specs or validation state.
     */
    public boolean equals(Object another) {
        if (another == null) {
            return (false);
        }
        if (!(another instanceof SMinderTicket)) {
            return (false);
        }
        SMinderTicket otherTicket = (SMinderTicket) another;
        return (sd.id.equals(otherTicket.sd.id));
    }

    @Override
    public long getTTL() {
        // Always reports zero, whatever the session state.
        return 0;
    }

    SessionDef getSessionDef() {
        return (sd);
    }

    String getSessionId() {
        return (sd.id);
    }

    String getSessionSpec() {
        return (sd.spec);
    }

}
