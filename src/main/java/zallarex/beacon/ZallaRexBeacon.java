package zallarex.beacon;

import com.tibco.tibrv.TibrvMsg;

import zallarex.connections.GFIRVConnectionException;
import zallarex.connections.GFIRVFactory;
import zallarex.connections.GFIRVPublisher;
import zallarex.entities.GFIRVMessage;
import zallarex.exception.GFISystemException;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * ZallaRexBeacon
 * Health-monitoring agent of a service. It publishes over Rendezvous, as application
 * GFIBEACON.Appid, on subjects GFIBEACON.&lt;appId&gt;.&lt;serviceId&gt;.&lt;kind&gt;:
 * HEARTBEAT every GFIBEACON.HeartbeatInterval seconds once started, STATE when the service
 * becomes active and EXCEPTION for each reported failure.
 */
public class ZallaRexBeacon {

    public static final String APPID = "GFIBEACON.Appid";
    public static final String HEARTBEATINTERVAL = "GFIBEACON.HeartbeatInterval";

    static Category cat = Category.getInstance(ZallaRexBeacon.class.getName());

    private String appId;
    private String serviceId;
    private long heartbeatMillis;
    private GFIRVPublisher publisher;
    private Thread thread;
    private int heartbeats = 0;

    public ZallaRexBeacon(String appId, String serviceId, Properties props) throws GFIRVConnectionException {
        this.appId = appId;
        this.serviceId = serviceId;
        heartbeatMillis = (long) (Double.parseDouble(props.getProperty(HEARTBEATINTERVAL, "2").trim()) * 1000);
        publisher = GFIRVFactory.createPublisher(props.getProperty(APPID), props);
    }

    /** Starts the thread that publishes the heartbeats. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    TibrvMsg msg = new TibrvMsg();
                    try {
                        msg.add("heartbeat", Integer.valueOf(++heartbeats));
                        msg.add("interval", Long.valueOf(heartbeatMillis));
                    } catch (Exception e) {
                        cat.error("heartbeat message", e);
                    }
                    publish("HEARTBEAT", msg);
                    try {
                        Thread.sleep(heartbeatMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ZallaRexBeacon-" + serviceId);
        thread.setDaemon(true);
        thread.start();
    }

    public void notifyACTIVE() {
        TibrvMsg msg = new TibrvMsg();
        try {
            msg.add("state", "ACTIVE");
        } catch (Exception e) {
            cat.error("state message", e);
        }
        publish("STATE", msg);
    }

    public void notifyException(GFISystemException exc) {
        TibrvMsg msg = new TibrvMsg();
        try {
            msg.add("errorCode", Integer.valueOf(exc.getErrorCode()));
            msg.add("message", String.valueOf(exc.getMessage()));
            msg.add("severity", Integer.valueOf(exc.getSeverity()));
            msg.add("retryable", Boolean.valueOf(exc.isRetryable()));
        } catch (Exception e) {
            cat.error("exception message", e);
        }
        publish("EXCEPTION", msg);
    }

    private void publish(String kind, TibrvMsg msg) {
        String subject = "GFIBEACON." + appId + "." + serviceId + "." + kind;
        try {
            msg.add("appId", appId);
            msg.add("serviceId", serviceId);
            msg.add("time", Long.valueOf(System.currentTimeMillis()));
            publisher.publish(subject, new GFIRVMessage(msg, subject));
        } catch (Exception e) {
            cat.error("Beacon cannot publish on " + subject, e);
        }
    }
}
