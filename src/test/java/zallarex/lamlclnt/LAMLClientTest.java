/*
 * Checks the directory client against an HTTP server built from the users resource file on a
 * random port, shared by all tests and stopped after them. connected() opens a session with the
 * application account. The tests query groups and users by either identifier type and check the
 * failure reasons that getReason reports. They also show that disconnecting one client ends
 * another client's session, and that a query on an ended session connects again.
 */
package zallarex.lamlclnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zallarex.lamlclnt.LAMLClient.RITS_ID_TYPE;
import static zallarex.lamlclnt.LAMLClient.SOE_ID_TYPE;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import lad.LADServer;
import zallarex.desktop.ejb.WebLogicServerTest;

/** LAMLClient against the LAD stand-in serving the shipped lad/users.txt. */
public class LAMLClientTest {
    private static HttpServer lad;
    private static String url;

    @BeforeClass
    public static void startLad() throws Exception {
        // try-with-resources closes the data stream once the server has been built and started;
        // port 0 lets the server take a free port.
        try (InputStream data = LADServer.class.getResourceAsStream("/lad/users.txt")) {
            lad = new LADServer(data).start(0);
        }
        // Builds the base URL from the port actually bound.
        url = "http://127.0.0.1:" + lad.getAddress().getPort();
    }

    @AfterClass
    public static void stopLad() {
        lad.stop(0);
    }

    private static LAMLClient connected() throws LAMLException {
        LAMLClient c = new LAMLClient(url);
        // Asserts that connect succeeded, so each test starts from a live session.
        assertTrue(c.connect("lamlapp", "secret", "LADAPPS"));
        return c;
    }

    @Test
    public void connectNeedsTheRightPassword() throws Exception {
        assertTrue(connected().isConnected());
        // The no-argument constructor takes the URL through the four-argument connect instead.
        LAMLClient c = new LAMLClient();
        assertFalse(c.connect(url, "lamlapp", "wrong", "LADAPPS"));
        // A refused connect returns false and leaves the reason readable through getReason.
        assertEquals("Invalid password for lamlapp", c.getReason());
    }

    @Test(expected = LAMLException.class)
    public void connectWithoutServerThrows() throws Exception {
        // freePort returns a port nobody listens on, so connecting fails, and connect throws
        // LAMLException instead of returning false.
        new LAMLClient().connect("http://127.0.0.1:" + WebLogicServerTest.freePort(), "lamlapp", "secret", "LADAPPS");
    }

    @Test
    public void queriesBySoeAndRitsId() throws Exception {
        LAMLClient c = connected();
        assertEquals(Arrays.asList("ab12345", "cd23456"), c.getGroupUserList("TRADERS"));
        assertEquals(2, c.getGroupCount("TRADERS"));
        // Both identifier types find the same user's groups.
        assertEquals(Arrays.asList("TRADERS", "SALES"), c.getUserGroups("ab12345", SOE_ID_TYPE));
        assertEquals(Arrays.asList("TRADERS", "SALES"), c.getUserGroups("R100001", RITS_ID_TYPE));
        assertTrue(c.isUserInGroup("SALES", "R100003", RITS_ID_TYPE));
        assertFalse(c.isUserInGroup("TRADERS", "ef34567", SOE_ID_TYPE));
        assertEquals("carl.dahl@example.com", c.findUserByID("R100002", RITS_ID_TYPE).get("mail"));
        assertTrue(c.isUserActive("ab12345", SOE_ID_TYPE));
        assertFalse(c.isUserActive("R100003", RITS_ID_TYPE));
        assertEquals("R100002", c.getUserRITSID("cd23456"));
        assertEquals("ef34567", c.getUserSOEID("R100003"));
        assertEquals("anna.berg@example.com", c.getUserEmail("R100001", RITS_ID_TYPE));
        assertEquals("eva.falk@example.com", c.getUserEmail("ef34567", SOE_ID_TYPE));
    }

    @Test
    public void unknownGroupOrUserGivesNoAnswerAndAReason() throws Exception {
        LAMLClient c = connected();
        // An unknown group or user gives null, false or 0 and sets a reason, instead of throwing.
        assertNull(c.getGroupUserList("NOGROUP"));
        assertEquals("No such group: NOGROUP", c.getReason());
        assertEquals(0, c.getGroupCount("NOGROUP"));
        assertNull(c.findUserByID("zz99999", SOE_ID_TYPE));
        assertEquals("No such user", c.getReason());
        assertFalse(c.isUserActive("R999999", RITS_ID_TYPE));
        assertFalse(c.isUserInGroup("SALES", "zz99999", SOE_ID_TYPE));
        assertNull(c.getUserEmail("zz99999", SOE_ID_TYPE));
    }

    @Test
    public void queryAfterSessionEndedConnectsAgain() throws Exception {
        LAMLClient c = connected();
        // Disconnecting a second connected client ends the first client's session too, so
        // checkSession reports it as ended.
        assertTrue(connected().disconnect());
        assertFalse(c.checkSession());
        assertEquals("Session unknown or ended", c.getReason());
        // The query still succeeds by connecting again, so isConnected is true afterwards.
        assertEquals(Arrays.asList("ab12345", "ef34567"), c.getGroupUserList("SALES"));
        assertTrue(c.isConnected());
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        LAMLClient c = connected();
        LAMLClient other = connected();
        assertTrue(c.disconnect());
        // After disconnect the client no longer holds a URL.
        assertNull(c.getLADURL());
        assertFalse(other.isConnected());
    }
}
