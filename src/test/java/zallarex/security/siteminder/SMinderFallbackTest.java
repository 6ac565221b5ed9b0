/*
 * Checks the offline fallback of the SiteMinder back end. While the system property
 * siteminder.unreachable is set, logins are refused until the allowed failures are used up. After
 * that, earlier successful logins and granted permission checks are answered from a cache. It
 * reuses settings, login and refused from SMinderServiceTest, uses entity from
 * SMinderRvControlTest, and counts the failures reported on the beacon's EXCEPTION subject. The
 * order of steps matters: the cache is filled first, then a good call resets the failure count,
 * and only then are the counted failures driven.
 */
package zallarex.security.siteminder;

import static org.junit.Assert.*;
import static zallarex.security.siteminder.SMinderServiceTest.login;
import static zallarex.security.siteminder.SMinderServiceTest.refused;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.tibco.tibrv.TibrvMsg;

import zallarex.connections.GFIRVFactory;
import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecurityService;

/** The offline fallback with the shipped settings (enableSiteminderFallback, 3 allowed failures). */
public class SMinderFallbackTest {

    @Test
    public void cacheAnswersAfterAllowedFailures() throws Exception {
        // settings is called directly because this class has no @BeforeClass of its own; it points
        // url.security.properties at the shipped settings.
        SMinderServiceTest.settings();
        List<TibrvMsg> beacon = Collections.synchronizedList(new ArrayList<TibrvMsg>());
        // Collects every beacon exception message; the list is synchronized because the callback
        // can add to it while the test reads it.
        GFIRVFactory.createSubscriber("test", new Properties()).addSubject("GFIBEACON.*.*.EXCEPTION", (l, m) -> beacon.add(m));

        SecurityService s = login("alice", "alicepw");
        s.authenticate("alice", "alicepw");
        // These two granted checks fill the cache that the fallback answers from later.
        assertTrue(s.checkPermission("alice", "fx.trade", new SecPermission("view")));
        assertTrue(s.checkPermission("alice", "fx.trade", new SecPermission("execute")));
        for (int i = 0; i < 3; i++) {
            refused("bob", "wrong"); // a wrong password is no SiteMinder failure
        }
        login("bob", "bobpw");
        // Two unreachable calls stay below the three allowed failures, so both are refused rather
        // than served from the cache.
        System.setProperty("siteminder.unreachable", "true");
        refused("alice", "alicepw");
        refused("alice", "alicepw");
        System.clearProperty("siteminder.unreachable");
        login("dave", "davepw"); // a successful SiteMinder call starts the count again
        // Drops the beacon messages from the earlier failures, so the count asserted below covers
        // only the next three.
        beacon.clear();

        System.setProperty("siteminder.unreachable", "true");
        try {
            // Three failures in a row use up the allowed count; each one is refused and each
            // publishes one beacon exception.
            for (int i = 0; i < 3; i++) {
                refused("alice", "alicepw");
            }
            assertEquals(3, beacon.size());
            assertEquals("-3", SMinderRvControlTest.entity(beacon.get(0), "Exception").getField("errorCode"));

            // Once the allowed failures are used up, alice's earlier password login is answered
            // from the cache, and so is a ticket issued during the fallback.
            SecurityService f = login("alice", "alicepw");
            String ticket = f.authenticate("alice", "alicepw").toString();
            assertTrue(login("alice", ticket).isSessionActive());
            // each granted action is cached; a resource never checked is denied
            assertTrue(f.checkPermission("alice", "fx.trade", new SecPermission("execute")));
            assertTrue(f.checkPermission("alice", "fx.trade", new SecPermission("view")));
            // Group membership is not served in fallback: hasGroup is false although alice is in
            // traders while SiteMinder is reachable.
            assertFalse(f.hasGroup("alice", "traders"));
            refused("alice", "wrong");
            refused("carol", "carolpw"); // never logged in before
        } finally {
            // Cleared in finally, so a failed assertion does not leave SiteMinder unreachable for
            // later tests.
            System.clearProperty("siteminder.unreachable");
        }
    }
}
