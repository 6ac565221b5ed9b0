/*
 * Exercises the SiteMinder back end through the Standalone security service with the shipped
 * properties. It covers password and ticket logins, idle timeout, permissions and groups, reason
 * codes and logout. login and refused are the shared helpers, which the other SiteMinder tests
 * also import. refused expects every refusal to raise an AuthenticationException with code 101.
 */
package zallarex.security.siteminder;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.PwExpired;
import zallarex.security.exception.PwWillExpire;
import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecUser;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;

/** The SiteMinder back end through the security service with the shipped settings and policy. */
public class SMinderServiceTest {

    @BeforeClass
    public static void settings() {
        // Given as a URL, which Config reads ahead of a local file or the class path.
        System.setProperty("url.security.properties",
                SMinderServiceTest.class.getResource("/siteminder/security.properties").toString());
    }

    static SecurityService login(String user, String credential) throws Exception {
        // login throws when refused, so a service that is returned has logged in.
        SecurityService s = SecurityServiceFactory.getSecurityService("Standalone");
        s.login(user, credential);
        return s;
    }

    static void refused(String user, String credential) throws Exception {
        try {
            login(user, credential);
            // fail sits inside the try, but it throws an AssertionError, which the
            // AuthenticationException catch does not swallow.
            fail(user + " logged in");
        } catch (AuthenticationException expected) {
            // Every refusal in these tests, whether a wrong password or a bad ticket, reports code
            // 101.
            assertEquals(101, expected.code());
        }
    }

    @Test
    public void passwordLogin() throws Exception {
        assertTrue(login("alice", "alicepw").isSessionActive());
        refused("alice", "wrong");
        // only the realm identity's password-less start skips SiteMinder
        assertTrue(login("OpenFXRealm", null).isSessionActive());
        refused("OpenFXRealm", "anything");
    }

    @Test
    public void ticketValidatedUntilIdleTimeout() throws Exception {
        // authenticate returns the ticket, whose string form works as a credential in a later
        // login.
        String ticket = login("alice", "alicepw").authenticate("alice", "alicepw").toString();
        assertTrue(login("alice", ticket).isSessionActive());
        // Changing only the last character of the ticket is enough to have it refused.
        refused("alice", ticket.substring(0, ticket.length() - 1) + "x");

        String erin = login("erin", "erinpw").authenticate("erin", "erinpw").toString();
        // Sleeps just over twice the 1 s idle timeout, so the ticket has lapsed before it is
        // tried.
        Thread.sleep(2100); // erin's idle timeout is 1 s
        refused("erin", erin);
    }

    @Test
    public void permissionsAndGroups() throws Exception {
        SecurityService s = login("alice", "alicepw");
        s.authenticate("alice", "alicepw");
        // Both users are authenticated on one service, so permissions can be checked for each.
        s.authenticate("bob", "bobpw");
        assertTrue(s.checkPermission("alice", "fx.trade", new SecPermission("execute")));
        assertFalse(s.checkPermission("bob", "fx.trade", new SecPermission("execute")));
        assertTrue(s.checkPermission("bob", "fx.trade", new SecPermission("view")));
        assertFalse(s.checkPermission("alice", "mail", new SecPermission("read"))); // not protected
        assertTrue(s.hasGroup("alice", "traders"));
        assertFalse(s.hasGroup("bob", "traders"));
    }

    @Test
    public void reasonCodes() throws Exception {
        // Cleared first, so only the next login's reason codes are checked.
        SecurityServiceFactory.clearAuthenticationResults();
        refused("carol", "carolpw");
        try {
            // carol's refusal leaves a password-expired result, which checkAuthenticationResults
            // throws with a message pointing to changePassword.jsp.
            SecurityServiceFactory.checkAuthenticationResults();
            fail("no PwExpired");
        } catch (PwExpired expected) {
            assertTrue(expected.getMessage().contains("changePassword.jsp"));
        }
        SecurityServiceFactory.clearAuthenticationResults();
        login("dave", "davepw");
        // dave logs in but gets a will-expire warning, which is returned rather than thrown.
        assertTrue(SecurityServiceFactory.checkAuthenticationResults() instanceof PwWillExpire);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        SecurityService s = login("alice", "alicepw");
        String bob = s.authenticate("bob", "bobpw").toString();
        SecurityServiceFactory.clearAuthenticationResults();
        SecUser bobUser = s.getUser("bob");
        // While alice's session is active, bob's user object vouches for bob's ticket and returns
        // it unchanged.
        assertEquals(bob, bobUser.authenticateProxy(bob));
        s.logout();
        try {
            bobUser.authenticateProxy(bob);
            fail("a logged-out session vouched for a ticket");
        } catch (AuthenticationException expected) {
            // After logout the proxy check fails with 106, not the 101 of a refused login.
            assertEquals(106, expected.code());
        }
    }
}
