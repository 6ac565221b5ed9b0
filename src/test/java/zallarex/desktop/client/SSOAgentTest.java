/*
 * Tests SSOAgent against two local servers: the webDTI server started in this JVM, and a WebLogic
 * server whose URL every agent uses. Ordinary users such as alice sign on over HTTPS, while
 * server_ users go through the Login bean. The tests cover launch permissions, checkPermission,
 * logout, signing on again from an earlier credential, and silent sign-on from a credential
 * property.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;
import static zallarex.desktop.client.SSOTestSupport.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.desktop.ejb.WebLogicServerTest;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.PermissionDenied;
import zallarex.security.util.Base64;

/** SSOAgent against both stand-ins: alice signs on over HTTPS (webDTI), server_app through the Login bean. */
public class SSOAgentTest {
    static String url;

    @BeforeClass
    public static void servers() throws Exception {
        // webDTI starts first because it sets the host, trust store and gfidti.home properties;
        // then the WebLogic server starts and its URL is kept for the tests.
        startWebDTI();
        WebLogicServerTest.startServer();
        url = WebLogicServerTest.url;
    }

    @AfterClass
    public static void stopServer() {
        WebLogicServerTest.stopServer();
    }

    @Test
    public void serverUserSignsOnThroughTheLoginBean() throws Exception {
        File credentials = newHome();
        SSOAgent server = new SSOAgent("APP1", url);
        server.login("server_app", "server_apppw");
        assertTrue(server.isServerLogin());
        assertFalse(credentials.exists()); // no file, no keep-alive for server_ users
        try {
            // server_app has no launch permission on APP3, so the result is PermissionDenied
            // rather than a system error.
            new SSOAgent("APP3", url).login("server_app", "server_apppw");
            fail("no launch permission on APP3");
        } catch (PermissionDenied expected) {
        }
        try {
            new SSOAgent("APP1", url).login("server_app", "wrong");
            fail("wrong password");
        } catch (AuthenticationFailed expected) {
        }
    }

    @Test
    public void checkPermission() throws Exception {
        SSOAgent alice = new SSOAgent("APP1", url);
        alice.login("alice", "alicepw01");
        // alice may execute fx.trade but may not read reports.
        assertTrue(alice.checkPermission("fx.trade", "execute"));
        assertFalse(alice.checkPermission("reports", "read"));
        SSOAgent server = new SSOAgent("APP1", url);
        server.login("server_app", "server_apppw");
        // For a server user, launch permission is checked per application: APP2 is allowed and
        // APP3 is not.
        assertTrue(server.checkPermission("APP2", "launch"));
        assertFalse(server.checkPermission("APP3", "launch"));
    }

    @Test
    public void logoutAndSignOnWithAnEarlierCredential() throws Exception {
        SSOAgent alice = new SSOAgent("APP1", url);
        alice.login("alice", "alicepw01");
        String credential = alice.getCredentials();
        alice.logout();
        // After logout, getUserId throws GFISystemException instead of returning a user.
        try {
            alice.getUserId();
            fail("logged out");
        } catch (GFISystemException expected) {
        }
        SSOAgent again = new SSOAgent("APP1", url, "alice", credential); // checked through the Login bean
        assertEquals("alice", again.getUserId());
        assertTrue(again.checkPermission("fx.trade", "execute"));

        SSOAgent server = new SSOAgent("APP1", url);
        server.login("server_app", "server_apppw");
        // A second agent built from server's credential works until it logs out; after server also
        // logs out, server can no longer check permissions.
        SSOAgent server2 = new SSOAgent("APP1", url, "server_app", server.getCredentials());
        assertTrue(server2.checkPermission("APP2", "launch"));
        server2.logout();
        server.logout();
        try {
            server.checkPermission("APP2", "launch");
            fail("logged out");
        } catch (GFISystemException expected) {
        }
    }

    /** bob may not launch APP1: PermissionDenied by password and silently (before: "Please login" system errors). */
    @Test
    public void userWithoutLaunchPermissionIsDenied() throws Exception {
        try {
            new SSOAgent("APP1", url).login("bob", "bobpw001");
            fail("bob may not launch APP1");
        } catch (PermissionDenied expected) {
        }
        // The token comes straight from webDTI, and the credential property joins the encoded form
        // of the OS user name + "DTI" + "bob" with a colon and the token, so login() with no
        // arguments takes the silent path.
        String token = AuthValidator.authenticateByPassword("bob", "bobpw001").getCredential();
        System.setProperty(SSOAgent.CREDENTIAL_PROP,
                Base64.encodeWithSubstitution(System.getProperty("user.name") + "DTI" + "bob", ":", "***") + ":" + token);
        try {
            new SSOAgent("APP1", url).login();
            fail("bob may not launch APP1");
        } catch (PermissionDenied expected) {
        } finally {
            // Cleared in finally so later tests do not sign on silently as bob.
            System.clearProperty(SSOAgent.CREDENTIAL_PROP);
        }
    }

    /** The server's own exception reaches the caller (before: a plain SecSvcException). */
    @Test(expected = AuthenticationFailed.class)
    public void wrongPasswordIsAuthenticationFailed() throws Exception {
        new SSOAgent("APP1", url).login("alice", "wrong");
    }
}
