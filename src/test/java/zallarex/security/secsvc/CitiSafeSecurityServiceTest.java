/*
 * Tests the security service as the shipped settings configure it. Before each test a Standalone
 * service is created and logged in, and extra services come from the factory for logins expected
 * to fail. loginCode turns a refused login into its AuthenticationException code, so the tests can
 * compare codes such as 101 and 104. The tests cover tickets as credentials, users, groups and
 * ACLs, permissions granted directly and through profiles, password change and logout, an ACL
 * look-up before and after its session signs on, user serialization, and proxy refusal of another
 * user's ticket.
 */
package zallarex.security.secsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.acl.Permission;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsystem.SecSystemSession;

/** The security service as the shipped settings configure it: the CitiSafe store. */
public class CitiSafeSecurityServiceTest {

    private SecurityService service;

    @Before
    public void login() throws Exception {
        service = SecurityServiceFactory.getSecurityService("Standalone");
        service.login("alice", "alicepw01");
    }

    /**
     * Returns the code of the refusal. If the login succeeds, fail throws first, so return 0 only
     * satisfies the compiler.
     */
    private static int loginCode(String user, Object credential) throws SecurityServiceException {
        try {
            SecurityServiceFactory.getSecurityService().login(user, credential);
            fail("login of " + user + " accepted");
            return 0;
        } catch (AuthenticationException e) {
            return e.code();
        }
    }

    @Test
    public void loginWithPasswordThenWithItsTicket() throws Exception {
        assertTrue(service.isSessionActive());
        // The credential's string form is the ticket, and a second service accepts it in place of
        // the password.
        String ticket = service.getUser().getCredential().toString();
        SecurityService again = SecurityServiceFactory.getSecurityService();
        again.login("alice", ticket);
        assertEquals("alice", again.getUser().getName());
    }

    @Test
    public void loginRefusesWrongPasswordUnknownUserAndPasswordLikeATicket() throws Exception {
        assertEquals(101, loginCode("alice", "wrong"));
        // The right password with characters appended is refused with 104, not 101.
        assertEquals(104, loginCode("alice", "alicepw01chg"));
        // These two only check that the login is refused; their codes are not compared.
        loginCode("nobody", "x");
        // parsed as a ticket first, then tried as a password
        loginCode("alice", "a:b:c");
    }

    @Test
    public void authenticateByPasswordAndByTicket() throws Exception {
        Object ticket = service.authenticate("bob", "bobpw001");
        // Tickets begin with the user id and a colon, and authenticating with a ticket also
        // returns a non-null value.
        assertTrue(ticket.toString().startsWith("bob:"));
        assertNotNull(service.authenticate("bob", ticket.toString()));
        try {
            service.authenticate("bob", "alicepw01");
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void expiredTicketIsRefused() throws Exception {
        // Builds a ticket whose third field is a time 60 seconds in the past and whose last field
        // is 30. authenticate refuses it with 105, while a login with it reports 101.
        String expired = "bob:0.0.0.0:" + (System.currentTimeMillis() - 60000) + ":30";
        try {
            service.authenticate("bob", expired);
            fail("expired ticket accepted");
        } catch (AuthenticationException e) {
            assertEquals(105, e.code());
        }
        assertEquals(101, loginCode("bob", expired));
    }

    @Test
    public void proxyAuthenticationWithPasswordReturnsATicket() throws Exception {
        SecUser bob = service.getUser("bob");
        // With a password, proxy authentication returns a ticket for that user.
        assertTrue(bob.authenticateProxy("bobpw001").startsWith("bob:"));
        try {
            bob.authenticateProxy("wrong");
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void usersGroupsAndAcls() throws Exception {
        assertEquals("alice", service.getUser().getName());
        // prf_member is a list holding only "traders".
        assertEquals(Collections.singletonList("traders"),
                service.getUser("alice").getProfile().get("prf_member"));
        assertEquals("traders", service.getGroup("traders").getName());
        assertEquals("fx.trade", service.getAcl("fx.trade").getName());
        assertTrue(service.hasGroup("carol", "sales"));
        assertFalse(service.hasGroup("alice", "sales"));
        // Unknown users and ACLs throw NotFoundException instead of returning null.
        try {
            service.getUser("nobody");
            fail("unknown user found");
        } catch (NotFoundException expected) {
        }
        try {
            service.getAcl("nothing");
            fail("unknown ACL found");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void permissions() throws Exception {
        assertTrue(service.checkPermission("bob", "reports", new SecPermission("read")));
        assertFalse(service.checkPermission("bob", "reports", new SecPermission("delete")));
        // through the user's profile "traders"
        assertTrue(service.checkPermission("alice", "fx.trade", new SecPermission("execute")));
        assertFalse(service.checkPermission("bob", "fx.trade", new SecPermission("execute")));
        // An unknown user or resource gives false, not an exception.
        assertFalse(service.checkPermission("nobody", "fx.trade", new SecPermission("view")));
        assertFalse(service.checkPermission("bob", "nothing", new SecPermission("view")));

        // Sorted and compared as strings, so enumeration order does not matter.
        List perms = Collections.list(service.getPermissions("bob", "reports"));
        Collections.sort(perms);
        assertEquals("[print, read]", perms.toString());
        // alice's own "view" and her profile's "execute"
        perms = Collections.list(service.getUser("alice").getPermissions("fx.trade"));
        Collections.sort(perms);
        assertEquals("[execute, view]", perms.toString());
    }

    @Test
    public void changePasswordThenLogout() throws Exception {
        try {
            // A too-short new password and a wrong old one both throw SecurityServiceException.
            service.changePassword("alice", "alicepw01", "short");
            fail("short password accepted");
        } catch (SecurityServiceException expected) {
        }
        try {
            service.changePassword("alice", "wrong", "longenough1");
            fail("wrong old password accepted");
        } catch (SecurityServiceException expected) {
        }
        service.changePassword("alice", "alicepw01", "longenough1");

        // After logout, calls that need a session throw NotLoggedInException.
        service.logout();
        assertFalse(service.isSessionActive());
        try {
            service.getUser();
            fail("getUser after logout");
        } catch (NotLoggedInException expected) {
        }
        try {
            service.hasGroup("alice", "traders");
            fail("hasGroup after logout");
        } catch (NotLoggedInException expected) {
        }
    }

    // A failed look-up and a user's serialization

    @Test
    public void aFailedLookupIsNotCachedAsADenial() throws Exception {
        // A separate session from the factory, not yet logged in, backs this ACL.
        SecSystemSession session = SecurityServiceFactory.createSecSystemSession();
        SecAcl reports = new SecAcl("reports", session);
        SecUser bob = service.getUser("bob");
        // cast through Object: surefire scans the test classes without the java.security.acl jar
        Permission read = (Permission) (Object) new SecPermission("read");
        // the session is not signed on yet, so the security system refuses the look-up
        assertFalse(reports.checkPermission(bob, read));
        // Once the session signs on, the same check succeeds, showing the earlier refusal was not
        // kept.
        session.login("OpenFXRealm", "OpenFXRealmpass");
        assertTrue(reports.checkPermission(bob, read));
    }

    @Test
    public void aUserCanBeSerialized() throws Exception {
        service.authenticate("bob", "bobpw001");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the user through Java serialization in memory and checks the copy's name.
        new ObjectOutputStream(bytes).writeObject(service.getUser("bob"));
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("bob", ((SecUser) copy).getName());
    }

    // the CitiSafe session: a ticket vouches only for its own user

    @Test
    public void proxyAuthenticationRefusesAnotherUsersTicket() throws Exception {
        // A valid ticket for one user, offered as another user's credential, is refused with 100.
        Object bobs = service.authenticate("bob", "bobpw001");
        try {
            service.getUser("carol").authenticateProxy(bobs.toString());
            fail("bob's ticket accepted for carol");
        } catch (AuthenticationException e) {
            assertEquals(100, e.code());
        }
    }
}
