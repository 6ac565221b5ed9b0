/*
 * Publishes health messages for one service over Rendezvous. The constructor reads the heartbeat
 * interval and opens a publisher. start launches a single daemon thread that sends a heartbeat at
 * once and then after every interval. notifyACTIVE and notifyException send one message each on
 * the caller's thread. Every message goes through publish, which stamps the ids and the time,
 * turns the entity into XML with its map and sends it on a per-kind subject. Send failures are
 * logged and never thrown to the caller.
 */
package zallarex.beacon;

import com.tibco.tibrv.TibrvMsg;

import zallarex.connections.GFIRVConnectionException;
import zallarex.connections.GFIRVFactory;
import zallarex.connections.GFIRVPublisher;
import zallarex.entities.GFIBaseEntity;
import zallarex.entities.GFIBeaconAppStateXmlMap;
import zallarex.entities.GFIBeaconExceptionXmlMap;
import zallarex.entities.GFIBeaconHeartBeatXmlMap;
import zallarex.entities.GFIRVMessage;
import zallarex.entities.GFIXmlMap;
import zallarex.exception.GFISystemException;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * ZallaRexBeacon
 * Health-monitoring agent of a service. It publishes over Rendezvous, as application
 * GFIBEACON.Appid, on subjects GFIBEACON.&lt;appId&gt;.&lt;serviceId&gt;.&lt;kind&gt;:
 * HEARTBEAT every GFIBEACON.HeartbeatInterval seconds once started, STATE when the service
 * becomes active and EXCEPTION for each reported failure. Each message holds, in its field
 * "entity", the XML of a BeaconHeartBeat, BeaconAppState or BeaconException entity.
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
    /**
     * Only the beat thread increments this counter, and it does so before each send, so the first
     * heartbeat carries 1.
     */
    private int heartbeats = 0;

    public ZallaRexBeacon(String appId, String serviceId, Properties props) throws GFIRVConnectionException {
        this.appId = appId;
        this.serviceId = serviceId;
        // The interval is read in seconds as a double and truncated to milliseconds. For example,
        // "0.5" gives 500 and the default "2" gives 2000.
        heartbeatMillis = (long) (Double.parseDouble(props.getProperty(HEARTBEATINTERVAL, "2").trim()) * 1000);
        // The publisher's application id comes from the GFIBEACON.Appid property, while the
        // subjects use the appId argument, so the two can differ.
        publisher = GFIRVFactory.createPublisher(props.getProperty(APPID), props);
    }

    /** Starts the thread that publishes the heartbeats. */
    public synchronized void start() {
        // A second call does nothing. The field is never cleared, so once the thread stops the
        // beacon cannot be started again.
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            public void run() {
                // The loop ends only when the thread is interrupted during its sleep. Send
                // failures are caught inside publish, so they never stop it.
                while (true) {
                    GFIBaseEntity beat = new GFIBaseEntity(GFIBeaconHeartBeatXmlMap.ENTITY_TYPE);
                    beat.setField("heartbeat", String.valueOf(++heartbeats));
                    beat.setField("interval", String.valueOf(heartbeatMillis));
                    publish("HEARTBEAT", new GFIBeaconHeartBeatXmlMap(), beat);
                    try {
                        // The sleep comes after the send, so the first heartbeat goes out as soon
                        // as the beacon starts.
                        Thread.sleep(heartbeatMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ZallaRexBeacon-" + serviceId);
        // As a daemon thread, the beacon does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works whether or not start has been called, and sends a single STATE message.
     */
    public void notifyACTIVE() {
        GFIBaseEntity state = new GFIBaseEntity(GFIBeaconAppStateXmlMap.ENTITY_TYPE);
        state.setField("state", "ACTIVE");
        publish("STATE", new GFIBeaconAppStateXmlMap(), state);
    }

    public void notifyException(GFISystemException exc) {
        GFIBaseEntity e = new GFIBaseEntity(GFIBeaconExceptionXmlMap.ENTITY_TYPE);
        // String.valueOf turns a null message into the text "null". Without it, setField would
        // remove the field instead.
        e.setField("errorCode", String.valueOf(exc.getErrorCode()));
        e.setField("message", String.valueOf(exc.getMessage()));
        e.setField("severity", String.valueOf(exc.getSeverity()));
        e.setField("retryable", String.valueOf(exc.isRetryable()));
        publish("EXCEPTION", new GFIBeaconExceptionXmlMap(), e);
    }

    /**
     * Both the beat thread and caller threads call this method. Each call builds its own entity
     * XML and message.
     */
    private void publish(String kind, GFIXmlMap map, GFIBaseEntity entity) {
        // For example, appId "FX", serviceId "pricer" and kind HEARTBEAT give
        // GFIBEACON.FX.pricer.HEARTBEAT.
        String subject = "GFIBEACON." + appId + "." + serviceId + "." + kind;
        try {
            // These three fields are added to every entity and overwrite any fields with the same
            // names.
            entity.setField("appId", appId);
            entity.setField("serviceId", serviceId);
            entity.setField("time", String.valueOf(System.currentTimeMillis()));
            StringWriter xml = new StringWriter();
            map.getXmlElement(entity, xml);
            TibrvMsg msg = new TibrvMsg();
            msg.add("entity", xml.toString());
            publisher.publish(subject, new GFIRVMessage(msg, subject));
        } catch (Exception e) {
            // Only logged. The caller, or the heartbeat loop, carries on.
            cat.error("Beacon cannot publish on " + subject, e);
        }
    }
}
