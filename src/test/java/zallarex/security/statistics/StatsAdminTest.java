/*
 * Checks that StatsAdmin counts events into three maps in the background and clears them on
 * request. A worker processes the events, so waitFor polls each map until it reaches the expected
 * size. The getters return copies, which is why waitFor takes a Supplier and fetches the map again
 * on every look. The second case reads the map while events are still being added.
 */
package zallarex.security.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

public class StatsAdminTest {

    /** The getters hand out copies, so each look fetches the map again. */
    private static void waitFor(Supplier<Map> map, int size) throws InterruptedException {
        // Looks at most 100 times at 50 ms each, about 5 s, and the failing assertion then shows
        // the map's contents.
        for (int i = 0; i < 100 && map.get().size() != size; i++) {
            Thread.sleep(50);
        }
        assertEquals(map.get().toString(), size, map.get().size());
    }

    @Test
    public void eventsAreCountedAndClearAllEmptiesTheMaps() throws Exception {
        StatsAdmin admin = StatsAdmin.getInstance();
        assertNotNull(admin.getLoginAuthenHash());
        assertNotNull(admin.getMsgSentHash());

        // an event whose processing throws must not hold up the ones behind it
        admin.processUserRequest(null);
        admin.processLoginAuthenEvent("alice", true);
        admin.processLoginAuthorEvent("APP1", false, "alice");
        admin.processMsgSentEvent("APP2", "APP1");
        // All three events must be counted even though the null request went in ahead of them.
        waitFor(admin::getLoginAuthenHash, 1);
        waitFor(admin::getLoginAuthorHash, 1);
        waitFor(admin::getMsgSentHash, 1);
        assertEquals(1, ((StatusObject) admin.getLoginAuthenHash().get("alice")).getSuccessfulAttempts());
        // Authorization entries are keyed application/user, for example APP1/alice, and a false
        // result counts as a failed attempt.
        assertEquals(1, ((StatusObject) admin.getLoginAuthorHash().get("APP1/alice")).getFailAttempts());

        // ClearAll is queued like an event, so the maps empty only once the worker reaches it.
        admin.processUserRequest("ClearAll");
        waitFor(admin::getLoginAuthenHash, 0);
        waitFor(admin::getLoginAuthorHash, 0);
        waitFor(admin::getMsgSentHash, 0);
    }

    @Test
    public void aMapCanBeReadWhileEventsAreCounted() throws Exception {
        StatsAdmin admin = StatsAdmin.getInstance();
        for (int i = 0; i < 100; i++) {
            admin.processLoginAuthenEvent("user" + i, true);
        }
        // A ten-second cap, so a stuck worker fails the assertion instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        Map authen = admin.getLoginAuthenHash();
        while (authen.size() < 100 && System.currentTimeMillis() < end) {
            // goes through the map while the worker adds users
            for (Object user : authen.keySet()) {
                assertNotNull(user);
            }
            authen = admin.getLoginAuthenHash();
        }
        assertEquals(100, authen.size());
        // Clears the singleton's maps, so these 100 users do not affect the other test.
        admin.processUserRequest("ClearAll");
        waitFor(admin::getLoginAuthenHash, 0);
    }
}
