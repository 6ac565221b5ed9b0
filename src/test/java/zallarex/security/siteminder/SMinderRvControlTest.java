/*
 * Drives the RV control channel and checks the resulting flags on the SMinderRvMsgCallbackImpl
 * singleton. control publishes a message on DTI.SMINDER.CONTROL.<keyword>.<encrypted time>, and
 * listen collects what arrives on a subject, such as property value replies and beacon heartbeats.
 * settings runs once before the class: it copies the shipped properties to a temp file, appends RV
 * listening, a 0.2 s heartbeat interval and five policy servers, and names the file through
 * local.security.properties. entity turns a beacon message's entity field back into an entity for
 * field checks, and SMinderFallbackTest uses it too.
 */
package zallarex.security.siteminder;

import static org.junit.Assert.*;
import static zallarex.security.siteminder.SMinderServiceTest.login;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import com.tibco.tibrv.TibrvMsg;

import zallarex.connections.GFIRVFactory;
import zallarex.connections.GFIRVPublisher;
import zallarex.entities.EntityParser;
import zallarex.entities.GFIBaseEntity;
import zallarex.entities.GFIEntityFactory;
import zallarex.entities.GFIRVMessage;
import zallarex.security.secsvc.DTIBeaconThread;

/** The RV control channel and the beacon: the shipped settings with rv_listening_enabled=true. */
public class SMinderRvControlTest {

    /**
     * Subject prefix shared by control messages and their replies; a keyword and a token follow
     * it.
     */
    static final String PREFIX = "DTI.SMINDER.CONTROL.";

    @BeforeClass
    public static void settings() throws Exception {
        File f = File.createTempFile("security", ".properties");
        f.deleteOnExit();
        try (InputStream in = SMinderRvControlTest.class.getResourceAsStream("/siteminder/security.properties");
             FileOutputStream out = new FileOutputStream(f)) {
            in.transferTo(out);
            // The additions go after the shipped content; the leading newline keeps the first new
            // key off the file's last line if that line has no line break.
            out.write("\nrv_listening_enabled=true\nGFIBEACON.HeartbeatInterval=0.2\n".getBytes());
            // five policy servers: more than the first four
            out.write(("sminder_policyServer_num=5\nsminder_host2=127.0.0.1\nsminder_host3=127.0.0.1\n"
                    + "sminder_host4=127.0.0.1\nsminder_host5=127.0.0.1\n").getBytes());
        }
        // The file is found through local.security.properties; ConfigTest shows that a
        // url.security.properties setting is read before it.
        System.setProperty("local.security.properties", f.getPath());
    }

    /**
     * Subscribes to a subject pattern and returns the live list that the callback fills; callers
     * poll it or assert on its size.
     */
    static List<TibrvMsg> listen(String subject) throws Exception {
        List<TibrvMsg> got = Collections.synchronizedList(new ArrayList<TibrvMsg>());
        GFIRVFactory.createSubscriber("test", new Properties()).addSubject(subject, (l, m) -> got.add(m));
        return got;
    }

    /** The beacon entity a beacon message holds. */
    static GFIBaseEntity entity(TibrvMsg msg, String kind) throws Exception {
        // Installs the map named after the kind, for example
        // zallarex.entities.GFIBeaconHeartBeatXmlMap, before parsing.
        GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBeacon" + kind + "XmlMap");
        // The entity text is wrapped in a root element <m>, and nextTag moves the parser to a tag
        // before getEntity reads it.
        XmlPullParser xpp = EntityParser.getInstance().parse("<m>" + msg.get("entity") + "</m>");
        xpp.nextTag();
        return EntityParser.getEntity(xpp);
    }

    static void control(String keyword, String field, Object value, long time) throws Exception {
        TibrvMsg msg = new TibrvMsg();
        msg.add(field, value);
        // The last subject token is the send time in milliseconds, encrypted with the callback's
        // own encryptString; the test expects a time outside today to be ignored.
        String subject = PREFIX + keyword + "." + SMinderRvMsgCallbackImpl.encryptString(String.valueOf(time));
        GFIRVPublisher publisher = GFIRVFactory.createPublisher("test", new Properties());
        publisher.publish(subject, new GFIRVMessage(msg, subject));
    }

    @Test
    public void controlMessagesSwitchFlags() throws Exception {
        login("alice", "alicepw"); // starts the session class and its RV listener; caches alice
        SMinderRvMsgCallbackImpl flags = SMinderRvMsgCallbackImpl.getInstance();
        long now = System.currentTimeMillis();
        // Two days back is now minus 2 × 86,400,000 ms, which is not today, so the flag stays off.
        control("CREDENTIAL_AUTHENTICATION_PASSTHROUGH", "credentialauthenticationpassthrough", "true", now - 2 * 86400000L);
        assertFalse(flags.isCredentialAuthenticationPassThroughEnabled()); // not from today

        control("CACHED_AUTHENTICATION_PASSTHROUGH", "cachedauthenticationpassthrough", "true", now);
        assertTrue(flags.isCachedAuthenticationPassThroughEnabled());
        // With cached passthrough on, alice still gets in while SiteMinder is unreachable, using
        // the cache filled at her first login.
        System.setProperty("siteminder.unreachable", "true");
        try {
            assertTrue(login("alice", "alicepw").isSessionActive()); // from the cache
        } finally {
            System.clearProperty("siteminder.unreachable");
        }
        // Turning the contingency passthrough off also turns cached passthrough off; here the
        // value is sent as a Boolean rather than the string used above.
        control("SITEMINDER_CONTENGENCY_PASSTHROUGH", "sitemindercontengencypassthrough", Boolean.FALSE, now);
        assertFalse(flags.isCachedAuthenticationPassThroughEnabled());
        control("TIMEOUTEXTENSION", "timeoutextension", Integer.valueOf(30), now);
        assertEquals(30, flags.getTimeoutExtension());

        // Subscribes before asking, so the reply to PROPERTY_VALUES is captured.
        List<TibrvMsg> replies = listen(PREFIX + "PROPERTY_VALUES_RESULT.*");
        control("PROPERTY_VALUES", "ask", "all", now);
        // The size is asserted without waiting, so the reply is expected to have arrived by the
        // time control returns.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).get("propertyValues").toString().contains("Timeout Extension: 30 "));
    }

    @Test
    public void beaconPublishesHeartbeats() throws Exception {
        // With the 0.2 s heartbeat interval from settings, three beats are expected within the
        // polling loop below.
        List<TibrvMsg> beats = listen("GFIBEACON.35173.*.HEARTBEAT");
        assertNotNull(DTIBeaconThread.getDtiBeacon());
        // Polls up to 50 times at 100 ms, about 5 s, and stops as soon as three beats have
        // arrived.
        for (int i = 0; i < 50 && beats.size() < 3; i++) {
            Thread.sleep(100);
        }
        assertTrue(beats.size() >= 3);
        int first = Integer.parseInt((String) entity(beats.get(0), "HeartBeat").getField("heartbeat"));
        // Consecutive heartbeats carry a counter: if the first reads 7, the third must read 9.
        assertEquals(String.valueOf(first + 2), entity(beats.get(2), "HeartBeat").getField("heartbeat"));
    }
}
