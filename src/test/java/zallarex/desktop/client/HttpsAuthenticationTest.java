/*
 * Exercises AuthValidator, AuthAgent, AddServerCert and the configuration providers over HTTPS
 * against a local webDTI server. Before any test, a shell script makes the keystores, the JVM
 * trust store is pointed at them, and the server starts on an OS-chosen port that useHosts names
 * as both primary and secondary. System properties and ConfigServiceAgent are shared across the
 * JVM, so tests that point a host at a dead port restore both hosts in finally. AfterClass stops
 * the server and clears the properties in PROPS.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;
import static zallarex.desktop.ejb.WebLogicServerTest.freePort;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import webdti.WebDTIServer;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationFailed;

/** AuthValidator, AuthAgent, AddServerCert and the configuration providers against the webDTI stand-in. */
public class HttpsAuthenticationTest {
    /**
     * These properties are cleared after the class so later test classes in the same JVM do not
     * inherit them.
     */
    static final String[] PROPS = { "use.config.service", "gfidti.home", "gfidti.environment", "gfidti.config.region",
        "primary.authentication.host", "primary.authentication.port", "secondary.authentication.host", "secondary.authentication.port" };
    static HttpsServer server;
    static int port;
    /**
     * Relative, so it resolves against the working directory.
     */
    static File keys = new File("webdti");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // The JVM's own bin directory goes first on PATH, so any JDK tool the script calls is the
        // one that matches the running JVM; a nonzero exit fails setup.
        ProcessBuilder pb = new ProcessBuilder("sh", "../stubs/webdti/make-keystores.sh", keys.getPath());
        pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
        assertEquals(0, pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start().waitFor());
        // These must be set before any HTTPS connection is made, because the default SSL context
        // reads them when it is first built.
        System.setProperty("javax.net.ssl.trustStore", new File(keys, "webdti-trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the OS pick a free port, and the real port is read back from the server
        // address.
        server = WebDTIServer.start(0, new File(keys, "webdti-server.p12").getPath(), "changeit".toCharArray());
        port = server.getAddress().getPort();
        useHosts(port, port);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop(0);
        for (String p : PROPS)
            System.clearProperty(p);
    }

    /** The system-property provider (the default) with these ports on localhost. */
    static void useHosts(int primary, int secondary) throws Exception {
        // With use.config.service and the environment cleared, the system-property provider is
        // used.
        System.clearProperty("use.config.service");
        System.clearProperty("gfidti.environment");
        // The private static envLast is reset to null by reflection, so state left by an earlier
        // call, such as the config-service test, does not carry into the next getInstance.
        Field envLast = ConfigServiceAgent.class.getDeclaredField("envLast");
        envLast.setAccessible(true);
        envLast.set(null, null);
        System.setProperty("primary.authentication.host", "localhost");
        System.setProperty("primary.authentication.port", "" + primary);
        System.setProperty("secondary.authentication.host", "localhost");
        System.setProperty("secondary.authentication.port", "" + secondary);
        // Called after the properties are set, so the agent picks up these hosts.
        ConfigServiceAgent.getInstance("APP1");
    }

    @Test
    public void everyAuthValidatorCall() throws Exception {
        // The token from this first sign-on is reused by every credential-based call below.
        AuthValidatorBean b = AuthValidator.authenticateByPassword("alice", "alicepw01");
        assertTrue(b.isAuthenticated());
        String token = b.getCredential();
        assertFalse("toString hides the credential", b.toString().contains(token));
        assertTrue(AuthValidator.authenticateUserByPassword("alice", "alicepw01").isAuthenticated());
        assertTrue(AuthValidator.authenticateAndAuthorizeByPassword("alice", "alicepw01", "APP1").isAuthorized());
        assertTrue(AuthValidator.authenticateByCredential("alice", token).isAuthenticated());
        assertTrue(AuthValidator.authenticateAndAuthorizeByCredential("alice", token, "APP1").isAuthorized());
        b = AuthValidator.authorize("alice", token, "APP1");
        assertTrue(b.isAuthorized() && b.isAuthorizeOnly());
        // Permission is per resource and action: alice may execute fx.trade but not delete it, and
        // an unknown resource gives an unauthorized bean rather than an exception.
        assertTrue(AuthValidator.authorize("alice", token, "fx.trade", "execute").isAuthorized());
        assertFalse(AuthValidator.authorize("alice", token, "fx.trade", "delete").isAuthorized());
        assertFalse(AuthValidator.authorize("alice", token, "no.such.resource").isAuthorized());
        b = AuthValidator.keepSessionAlive("alice", token, "APP1");
        assertTrue(b.isKeepSessionAlive() && b.isAuthenticated());
        assertNotNull(b.getCredential());

        // A mutable copy, so the test can check that the call leaves the caller's list unchanged;
        // for view, only fx.trade of the three is granted.
        ArrayList resources = new ArrayList(Arrays.asList("fx.trade", "reports", "no.such.resource"));
        AuthValidatorResourceListBean list = AuthValidator.authorizeResourceList("alice", token, resources, "view");
        assertEquals(Arrays.asList("fx.trade"), list.getResource());
        assertFalse(list.toString().contains(list.getCredential()));
        assertEquals("the caller's list is left alone", 3, resources.size());
        // Both a wrong password and a malformed token must throw AuthenticationFailed rather than
        // return an unauthenticated bean.
        try {
            AuthValidator.authenticateAndAuthorizeByPassword("alice", "wrong", "APP1");
            fail();
        } catch (AuthenticationFailed expected) {
        }
        try {
            AuthValidator.authorize("alice", "not-a-token", "APP1");
            fail();
        } catch (AuthenticationFailed expected) {
        }
    }

    @Test
    public void failoverToSecondaryWhenPrimaryIsDown() throws Exception {
        try {
            // Nothing listens on freePort, so the primary refuses the connection and the sign-on
            // can only succeed through the secondary.
            useHosts(freePort(), port);
            assertTrue(AuthValidator.authenticateUserByPassword("bob", "bobpw001").isAuthenticated());
        } finally {
            useHosts(port, port);
        }
    }

    @Test
    public void authAgent() throws Exception {
        AuthAgent agent = new AuthAgent("APP1");
        // login returns null when it succeeds.
        assertNull(agent.login("alice", "alicepw01"));
        assertEquals("alice", agent.getUserId());
        String credential = agent.getCredentials();
        assertTrue(credential.startsWith("alice:"));
        assertTrue(agent.loginGetCredential("alice", "alicepw01").startsWith("alice:"));

        AuthAgent other = new AuthAgent("APP1");
        assertTrue(other.authenticateUserOnly("bob", "bobpw001").isAuthenticated());
        ArrayList resources = new ArrayList(Arrays.asList("fx.trade", "reports"));
        // For print, only reports is granted; for delete, nothing is, and the result is null
        // rather than an empty list.
        assertEquals(Arrays.asList("reports"), other.authorizeResourceList(resources, "print"));
        assertEquals(2, resources.size());
        assertNull(other.authorizeResourceList(resources, "delete"));
        try {
            agent.login("alice", "wrong");
            fail();
        } catch (AuthenticationFailed expected) {
        }
    }

    @Test
    public void authAgentWithServerDown() throws Exception {
        try {
            // With both hosts dead, the connection failure surfaces as GFISystemException with
            // this fixed message, not as AuthenticationFailed.
            int dead = freePort();
            useHosts(dead, dead);
            try {
                new AuthAgent("APP1").login("alice", "alicepw01");
                fail();
            } catch (GFISystemException expected) {
                assertEquals("There was an error in logging in", expected.getMessage());
            }
        } finally {
            useHosts(port, port);
        }
    }

    @Test
    public void addServerCertKeepsEntriesAndStoresTheChain() throws Exception {
        // Builds a store whose only entry is the trust store's CA certificate under the alias
        // existing, so the test can check that adding the server certificate keeps it.
        char[] pw = "changeit".toCharArray();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(keys, "webdti-trust.p12"))) {
            trust.load(in, pw);
        }
        File file = tmp.newFile("keystore.p12");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, pw);
        ks.setCertificateEntry("existing", trust.getCertificate("ca"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, pw);
        }
        assertTrue(AddServerCert.addServerCertToKeyStore(file.getPath(), "changeit", "server", "localhost", port));
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, pw);
        }
        // The server chain is stored as server and server1 beside the untouched existing entry,
        // and the first certificate's subject names localhost.
        assertEquals(Arrays.asList("existing", "server", "server1"), sorted(ks));
        assertTrue(((java.security.cert.X509Certificate) ks.getCertificate("server")).getSubjectX500Principal().getName().contains("localhost"));

        // A new temporary keystore path is returned, and the test deletes it after loading; if
        // nothing listens on the port, the result is null.
        String temp = AddServerCert.addServerCertToTempKeyStore("changeit", "webdti", "localhost", port);
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(temp)) {
            ks.load(in, pw);
        }
        new File(temp).delete();
        assertEquals(Arrays.asList("webdti", "webdti1"), sorted(ks));
        assertNull(AddServerCert.addServerCertToTempKeyStore("changeit", "webdti", "localhost", freePort()));
    }

    /**
     * Sorting makes the check independent of the order in which aliases are listed.
     */
    static ArrayList sorted(KeyStore ks) throws Exception {
        ArrayList aliases = java.util.Collections.list(ks.aliases());
        java.util.Collections.sort(aliases);
        return aliases;
    }

    @Test
    public void configServiceSettingsAndItsCache() throws Exception {
        // The properties file goes under gfidti.home in config-server and names the live server as
        // primary.
        File home = tmp.getRoot();
        File location = new File(home, "config-server");
        location.mkdirs();
        try (FileWriter w = new FileWriter(new File(location, "default.ny.dti.connection.properties"))) {
            w.write("gfidti.primary.authentication.host=localhost\ngfidti.primary.authentication.port=" + port + "\n");
        }
        try {
            // Both system-property hosts point at dead ports, so a successful sign-on proves the
            // host came from the config file.
            useHosts(freePort(), freePort());
            System.setProperty("use.config.service", "true");
            System.setProperty("gfidti.home", home.getPath());
            System.setProperty("gfidti.config.region", "NY");
            System.setProperty("gfidti.environment", "dev");
            ConfigServiceAgent.getInstance("APP1");
            assertTrue(ConfigServiceAgent.getPropertiesProvider() instanceof DTIConfigPropertyProvider);
            assertTrue(AuthValidator.authenticateUserByPassword("carol", "carolpw01").isAuthenticated());

            // The file and its folder are deleted and the environment changes case, yet the
            // provider still reports the live port, so the settings now come from its cache.
            new File(location, "default.ny.dti.connection.properties").delete();
            location.delete();
            System.setProperty("gfidti.environment", "DEV");
            ConfigServiceAgent.getInstance("APP1");
            assertTrue(ConfigServiceAgent.getPropertiesProvider() instanceof DTIConfigPropertyProvider);
            assertEquals(port, ConfigServiceAgent.getPropertiesProvider().getInteger(AuthValidator.PRIMARY_AUTHENTICATION_PORT));
            assertTrue(AuthValidator.authenticateUserByPassword("carol", "carolpw01").isAuthenticated());
        } finally {
            useHosts(port, port);
        }
    }
}
