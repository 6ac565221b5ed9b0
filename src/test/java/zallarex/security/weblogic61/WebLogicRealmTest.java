/*
 * Tests ListableRealmImpl as the custom realm beneath WebLogic's CachingRealm, which also consults
 * a file realm loaded from fileRealm.properties. wire runs once: it writes the realm settings with
 * an absolute PROFILE.source, makes the system user current, builds the caching realm, installs it
 * with Security.setRealm, then calls init and load. The tests query realm for users, groups, ACLs
 * and permissions and authenticate through Realm.authenticate. Names known to the service come
 * from the custom realm, and WebLogic's own names, such as system and server_app, come from the
 * file realm. The last case starts RealmExample in a separate JVM.
 */
package zallarex.security.weblogic61;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.FileRealm;
import weblogic.security.acl.Realm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import zallarex.desktop.ejb.WebLogicServerTest;
import zallarex.security.exception.SecSvcRuntimeException;
import zallarex.security.secsvc.SecUser;
import zallarex.security.secsvc.SecurityServiceFactory;

/** The custom realm under the caching realm, wired as examples/RealmExample does, on the shipped realm settings. */
public class WebLogicRealmTest {
    /**
     * The realm the tests query; wire installs it as WebLogic's realm.
     */
    static CachingRealm realm;
    /**
     * Kept separately to check what the custom realm answers on its own, without the caching realm
     * or the file realm.
     */
    static ListableRealmImpl custom;
    /**
     * WebLogic's system user, current while the realm is built, initialised and loaded.
     */
    static final User SYSTEM = new User("system");

    /** The shipped weblogic/security.properties with PROFILE.source made absolute; returns the file. */
    public static File realmSettings() throws Exception {
        Properties p = new Properties();
        InputStream in = WebLogicRealmTest.class.getResourceAsStream("/weblogic/security.properties");
        p.load(in);
        in.close();
        // Replaces the shipped value with the resource's absolute URL.
        p.setProperty("PROFILE.source", WebLogicRealmTest.class.getResource("/weblogic/profiles.xml").toString());
        File f = File.createTempFile("realm-security", ".properties");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        // Properties.store escapes the URL's colons, and load reads them back unchanged.
        p.store(out, null);
        out.close();
        return f;
    }

    @BeforeClass
    public static void wire() throws Exception {
        System.setProperty("local.security.properties", realmSettings().getPath());
        Security.setCurrentUser(SYSTEM);
        custom = new ListableRealmImpl();
        realm = new CachingRealm(custom, FileRealm.load("fileRealm.properties"), 60000);
        Security.setRealm(realm);
        // init, then load, both with the realm name DTIRealm and the system user.
        realm.init("DTIRealm", SYSTEM);
        realm.load("DTIRealm", SYSTEM);
    }

    static List<String> names(Enumeration e) {
        List<String> l = new ArrayList<String>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            // ACLs and principals are listed by name and anything else by toString, then sorted so
            // assertions do not depend on enumeration order.
            l.add(o instanceof Acl ? ((Acl) o).getName() : o instanceof Principal ? ((Principal) o).getName() : o.toString());
        }
        Collections.sort(l);
        return l;
    }

    static User auth(String user, String pwd) {
        // Goes through WebLogic's static Realm.authenticate rather than the realm field.
        return Realm.authenticate(new DefaultUserInfoImpl(user, pwd));
    }

    @Test
    public void usersOfTheServiceAndWebLogicsOwnNames() {
        assertTrue(realm.getUser("alice") instanceof WLUser);
        assertEquals("alice", realm.getUser("alice").toString());
        // system and server_app are unknown to the custom realm but are found through the caching
        // realm.
        assertNull(custom.getUser("system"));
        assertNull(custom.getUser("server_app"));
        assertFalse(realm.getUser("system") instanceof WLUser);
        assertNotNull(realm.getUser("server_app"));
        assertNull(realm.getUser("nobody_known"));
    }

    @Test
    public void authenticationByPasswordTicketAndFallback() throws Exception {
        User alice = auth("alice", "alicepw01");
        assertTrue(alice instanceof WLUser);
        // A WLUser is also a SecUser, and its credential after a password login is a ticket that
        // works as a password.
        String ticket = ((SecUser) alice).getCredential().toString();
        assertEquals("alice", auth("alice", ticket).getName());

        // explicit mode (the Login bean): CitiSafe reports a wrong password by an exception, not by
        // recorded results, so the realm throws here too and nothing is left recorded
        SecurityServiceFactory.initAuthenticationResults();
        try {
            auth("alice", "wrong");
            fail("a wrong password fails");
        } catch (SecSvcRuntimeException expected) {
            // Nothing is recorded, so the failure reached the caller only through the exception.
            assertNull(SecurityServiceFactory.getAuthenticationResults());
        } finally {
            // Cleared, so the implicit case below runs without recorded results.
            SecurityServiceFactory.clearAuthenticationResults();
        }
        // implicit mode (a t3 login): an exception
        try {
            auth("bob", "wrong");
            fail("implicit authentication throws");
        } catch (SecSvcRuntimeException expected) {
        }
    }

    @Test
    public void refusedExpiredTicketLeavesTheRealmsSessionSignedOn() {
        realm.refresh();
        // The ticket has the form user:address:issue time in ms:30 and was issued a minute ago;
        // the test expects it to count as expired.
        String expired = "alice:0.0.0.0:" + (System.currentTimeMillis() - 60000) + ":30";
        try {
            auth("alice", expired);
            fail("an expired ticket is refused");
        } catch (SecSvcRuntimeException expected) {
        }
        // After the refusal, the realm still authenticates bob and answers user and ACL lookups.
        assertEquals("bob", auth("bob", "bobpw001").getName());
        assertNotNull(realm.getUser("carol"));
        assertNotNull(realm.getAcl("reports"));
    }

    @Test
    public void groupsAclsAndPermissions() {
        Group traders = realm.getGroup("traders");
        // Members are listed by name in sorted order.
        assertEquals("[alice, carol]", names(traders.members()).toString());
        assertNull(realm.getGroup("everyone"));

        User alice = realm.getUser("alice");
        // ACL checks run with alice as the current user; the previous user is restored in finally,
        // so later code keeps the system user.
        User before = Security.setCurrentUser(alice);
        try {
            Acl fx = realm.getAcl("fx.trade");
            assertTrue(fx.checkPermission(alice, realm.getPermission("view")));
            assertTrue(fx.checkPermission(realm.getUser("carol"), realm.getPermission("execute")));
            assertFalse(fx.checkPermission(realm.getUser("bob"), realm.getPermission("execute")));
            // server_ resources are the file realm's
            Acl app = realm.getAcl("server_APP1");
            assertTrue(app.checkPermission(realm.getUser("server_app"), realm.getPermission("launch")));
            assertFalse(app.checkPermission(alice, realm.getPermission("launch")));
            // With alice current there is no ACL for this WebLogic resource; the system user gets
            // a PseudoAcl, as checked below once the user is restored.
            assertNull(realm.getAcl("weblogic.admin"));
        } finally {
            Security.setCurrentUser(before);
        }
        // fallbackRealmBugExists: the system user gets a PseudoAcl for WebLogic's resources
        assertTrue(custom.getAcl("weblogic.jndi") instanceof PseudoAcl);
    }

    @Test
    public void listingAndRefresh() {
        // Looked up first, so the listings below include these entries.
        realm.getUser("bob");
        realm.getAcl("fx.trade");
        realm.getPermission("view");
        List<String> users = names(realm.getUsers());
        // The listing holds alice only once.
        assertEquals(1, Collections.frequency(users, "alice"));
        assertTrue(users.containsAll(java.util.Arrays.asList("alice", "bob", "carol", "system", "server_app")));
        assertTrue(names(realm.getGroups()).containsAll(java.util.Arrays.asList("sales", "traders", "DTIServers")));
        assertTrue(names(realm.getAcls()).containsAll(java.util.Arrays.asList("fx.trade", "server_APP1")));
        assertTrue(names(realm.getPermissions()).contains("view"));

        // Refreshing the custom realm alone empties its group list, its current users, its ACLs
        // and its permissions, yet a later group lookup still returns traders' members.
        custom.refresh();
        assertNull(custom.groupV);
        assertTrue(BasicRealmImpl.currentUserList.isEmpty());
        assertTrue(names(custom.getAcls()).isEmpty());
        assertTrue(names(custom.getPermissions()).isEmpty());
        assertEquals("[alice, carol]", names(custom.getGroup("traders").members()).toString());
    }

    // The realm's log file

    @Test
    public void realmRunsWhereItsLogFileCannotBeCreated() throws Exception {
        // A directory with the log file's name stops that file from being created in the working
        // directory.
        File dir = java.nio.file.Files.createTempDirectory("realm").toFile();
        new File(dir, "TrestelRealm.log").mkdir();
        // RealmExample runs in its own JVM from dir, with the realm settings passed as a system
        // property and its output sent to out.txt.
        Process p = WebLogicServerTest.java("-Dlocal.security.properties=" + realmSettings().getPath(), "RealmExample")
                .directory(dir).redirectOutput(new File(dir, "out.txt")).start();
        // Waits up to 60 s; an exit value of 0 shows the realm ran even though its log file could
        // not be created.
        assertTrue("RealmExample ended", p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
