package zallarex.security.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;

public class StatsAdminTest {

    private static void waitFor(Map map, int size) throws InterruptedException {
        for (int i = 0; i < 100 && map.size() != size; i++) {
            Thread.sleep(50);
        }
        assertEquals(map.toString(), size, map.size());
    }

    @Test
    public void eventsAreCountedAndClearAllEmptiesTheMaps() throws Exception {
        StatsAdmin admin = StatsAdmin.getInstance();
        Map authen = admin.getLoginAuthenHash();
        Map author = admin.getLoginAuthorHash();
        Map msgs = admin.getMsgSentHash();
        assertNotNull(authen);
        assertNotNull(msgs);

        // an event whose processing throws must not hold up the ones behind it
        admin.processUserRequest(null);
        admin.processLoginAuthenEvent("alice", true);
        admin.processLoginAuthorEvent("APP1", false, "alice");
        admin.processMsgSentEvent("APP2", "APP1");
        waitFor(authen, 1);
        waitFor(author, 1);
        waitFor(msgs, 1);
        assertEquals(1, ((StatusObject) authen.get("alice")).getSuccessfulAttempts());
        assertEquals(1, ((StatusObject) author.get("APP1/alice")).getFailAttempts());

        admin.processUserRequest("ClearAll");
        waitFor(authen, 0);
        waitFor(author, 0);
        waitFor(msgs, 0);
    }
}
