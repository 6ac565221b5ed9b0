/*
 * Tests the LDAP security back end through the security service factory, which is configured by a
 * properties resource named in a system property, against a directory server that must listen on
 * local port 3389. Logins are checked for success and for their refusal codes. storedTicket reads
 * a user's dynamicpwd attribute directly with an admin bind, so the tests can compare what the
 * service returns with what the directory stores. Further tests cover ticket reuse and expiry,
 * proxy authentication by the realm identity, transitive group listing, permissions, and the
 * connection keeper thread ending on interrupt.
 */
package zallarex.security.ldap;

import static org.junit.Assert.*;

import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecUserImpl;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;
import zallarex.security.util.Base64;

/** The LDAP back end through SecurityServiceFactory, against src/test/ldap/start-slapd.sh's slapd. */
public class LDAPBackEndTest {
    /**
     * Suffix appended to uid=<id> to form a user entry's DN.
     */
    static final String USERS = ",ou=users,dc=example,dc=com";

    @BeforeClass
    public static void settings() throws Exception {
        // Set before the first factory call, so the service reads these settings.
        System.setProperty("url.security.properties",
                           LDAPBackEndTest.class.getResource("/ldap/security.properties").toString());
        // fails, never skips, when slapd is not running (src/test/ldap/start-slapd.sh starts it)
        new Socket("127.0.0.1", 3389).close();
    }

    /**
     * Each call gets a service from the factory and logs it in; a refusal surfaces as
     * AuthenticationException.
     */
    static SecurityService login(String id, String pw) throws Exception {
        SecurityService svc = SecurityServiceFactory.getSecurityService();
        svc.login(id, pw);
        return svc;
    }

    /**
     * The refusal code must match, and an accepted login fails the test.
     */
    static void refused(String id, String pw, int code) throws Exception {
        try {
            login(id, pw);
            fail("login accepted");
        } catch (AuthenticationException e) {
            assertEquals(code, e.code());
        }
    }

    static String storedTicket(String uid) throws Exception {
        LDAPConnection ld = new LDAPConnection();
        ld.connect(LDAPSession.HOST, LDAPSession.PORT);
        // Protocol version 3 bind as the admin DN held in LDAPSession.
        ld.authenticate(3, LDAPSession.ADMIN_DN, LDAPSession.ADMIN_PWD);
        try {
            // Returns the first dynamicpwd value. The finally block disconnects even when the
            // entry or the attribute is missing.
            return (String) ld.read("uid=" + uid + USERS).getAttributeSet()
                .getAttribute("dynamicpwd").getStringValues().nextElement();
        } finally {
            ld.disconnect();
        }
    }

    @Test
    public void passwordLogin() throws Exception {
        assertTrue(login("alice", "alicepw").isSessionActive());
        refused("alice", "wrong", 101);
        refused("nobody", "alicepw", 101);
        // An empty password is refused with the same code, 101.
        refused("alice", "", 101);
        // only the realm identity's password-less start skips the bind
        refused("OpenFXRealm", "anything", 101);
    }

    @Test
    public void keeperEndsWhenInterrupted() throws Exception {
        // The keeper is started, interrupted at once, then joined for up to five seconds; if it is
        // still alive, it ignored the interrupt.
        ConnectionKeeper keeper = new ConnectionKeeper(new LDAPSession());
        keeper.start();
        keeper.interrupt();
        keeper.join(5000);
        assertFalse(keeper.isAlive());
    }

    @Test
    public void ticketWrittenReusedRenewedAndChecked() throws Exception {
        SecurityService svc = login("alice", "alicepw");
        String t = storedTicket("alice");
        // The logged-in user's credential equals the ticket stored in the directory.
        assertEquals(t, svc.getUser().getCredential().toString());
        login("alice", "alicepw");
        // A second password login leaves the stored ticket unchanged.
        assertEquals("reused while valid", t, storedTicket("alice"));
        // The stored ticket itself is accepted in place of the password.
        assertTrue(login("alice", t).isSessionActive());
        // same user, other creation time: not the stored ticket
        refused("alice", altered(t), 101);

        login("bob", "bobpw");                 // dynamicpwdExpTime 1000 ms
        String b = storedTicket("bob");
        // Sleeping 1100 ms outlasts the 1000 ms lifetime, so the old ticket is refused and the
        // next password login stores a different one.
        Thread.sleep(1100);
        refused("bob", b, 101);
        login("bob", "bobpw");
        assertNotEquals("renewed after expiry", b, storedTicket("bob"));
    }

    /** the same user's ticket with another creation time: valid, but not the stored one */
    static String altered(String t) {
        // Splits the decoded ticket into four colon-separated fields, lowers the third by 1000 and
        // encodes again; a third field of 5000 becomes 4000. It assumes exactly four fields, with
        // a numeric third one.
        String[] f = Base64.decode(t).split(":");
        return Base64.encode(f[0] + ":" + f[1] + ":" + (Long.parseLong(f[2]) - 1000) + ":" + f[3]);
    }

    @Test
    public void proxyAuthenticationByRealm() throws Exception {
        // The realm identity logs in with a null password.
        SecurityService realm = login("OpenFXRealm", null);
        SecUserImpl alice = (SecUserImpl) realm.getUser("alice");
        String t = alice.authenticateProxy("alicepw");
        assertEquals(storedTicket("alice"), t);
        // Proxy authentication with a valid ticket returns that ticket unchanged.
        assertEquals(t, alice.authenticateProxy(t));
        assertProxyRefused(alice, "wrong", 100);
        assertProxyRefused(alice, "", 100);
        assertProxyRefused(alice, altered(t), 100);
        // A ticket built by hand from the user's DN is refused with 102, unlike the 100 given for
        // the cases above.
        assertProxyRefused(alice, new LDAPTicket(Base64.encode("uid=alice" + USERS + ":IP:1000:1")), 102);
        // only the realm identity may authenticate others
        assertProxyRefused((SecUserImpl) login("bob", "bobpw").getUser("alice"), "alicepw", 100);
    }

    static void assertProxyRefused(SecUserImpl u, Object cred, int code) throws Exception {
        try {
            u.authenticateProxy(cred);
            fail("proxy authentication accepted");
        } catch (AuthenticationException e) {
            assertEquals(code, e.code());
        }
    }

    @Test
    public void profileListsGroupsTransitively() throws Exception {
        // prf_member lists direct and inherited groups, compared here in order.
        Vector groups = (Vector) login("alice", "alicepw").getUser("alice").getProfile().get("prf_member");
        assertEquals(java.util.Arrays.asList("traders", "desk"), groups);
        groups = (Vector) login("OpenFXRealm", null).getUser("bob").getProfile().get("prf_member");
        // A user with no groups gets an empty list, not a missing entry.
        assertTrue(groups.isEmpty());
    }

    @Test
    public void permissions() throws Exception {
        SecurityService svc = login("alice", "alicepw");
        assertTrue("direct", svc.checkPermission("alice", "fx.trade", new SecPermission("read")));
        assertTrue("group", svc.checkPermission("alice", "fx.trade", new SecPermission("execute")));
        assertFalse(svc.checkPermission("alice", "fx.trade", new SecPermission("delete")));
        assertTrue("group in group", svc.checkPermission("alice", "fx.report", new SecPermission("view")));
        assertFalse(svc.checkPermission("bob", "fx.trade", new SecPermission("read")));
        assertTrue(svc.hasGroup("alice", "desk"));
        assertFalse(svc.hasGroup("bob", "traders"));
        // Collected and sorted, so the comparison does not depend on enumeration order.
        Enumeration e = svc.getPermissions("alice", "fx.trade");
        java.util.List got = Collections.list(e);
        Collections.sort(got);
        assertEquals(java.util.Arrays.asList("execute", "read"), got);
    }
}
