/*
 * Builds Rendezvous subscribers and publishers. Each one gets its own new daemon transport built
 * from three properties, and any TibrvException is wrapped as a GFIRVConnectionException.
 */
package zallarex.connections;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.Properties;

/**
 * GFIRVFactory
 * Creates Rendezvous subscribers and publishers for an application. The transport comes from the
 * properties GFIRV.service, GFIRV.network and GFIRV.daemon (RV's defaults when absent).
 */
public class GFIRVFactory {

    public static final String SERVICE = "GFIRV.service";
    public static final String NETWORK = "GFIRV.network";
    public static final String DAEMON = "GFIRV.daemon";

    /**
     * Holds only static factory methods and is never instantiated.
     */
    private GFIRVFactory() {
    }

    public static GFIRVSubscriber createSubscriber(String appId, Properties props) throws GFIRVConnectionException {
        return new GFIRVSubscriber(appId, createTransport(props));
    }

    public static GFIRVPublisher createPublisher(String appId, Properties props) throws GFIRVConnectionException {
        return new GFIRVPublisher(appId, createTransport(props));
    }

    /**
     * Every call opens a new transport, so a subscriber and a publisher made here never share one.
     */
    private static TibrvTransport createTransport(Properties props) throws GFIRVConnectionException {
        try {
            return new TibrvRvdTransport(props.getProperty(SERVICE), props.getProperty(NETWORK), props.getProperty(DAEMON));
        } catch (TibrvException e) {
            // Keeps the TibrvException as the cause and adds its message to the text.
            throw new GFIRVConnectionException("Cannot create the RV transport: " + e.getMessage(), e);
        }
    }
}
