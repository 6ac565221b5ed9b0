/*
 * Starts the application server as a child JVM on a free loopback port once per class, copies its
 * merged output into a shared log buffer, and runs the tests as a t3 JNDI client. A background
 * thread fills the log, and waitFor polls it for a marker, so tests can assert on both startup
 * lines and later output. The public helpers java(), context() and freePort() are reused by other
 * test classes: java() launches JVMs on the build class path, context() opens naming contexts, and
 * freePort() picks unused ports. The tests cover ticket login, permission checks, the statistics
 * bean, profile sign-on and the beacon's ping.
 */
package zallarex.desktop.ejb;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.desktop.client.DTIProfileAccessObject;
import zallarex.desktop.client.LoginAccessObject;
import zallarex.desktop.ejb.Login.LoginHome;
import zallarex.desktop.ejb.Login.LoginRemote;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.statistics.StatusObject;
import zallarex.security.weblogic61.WebLogicRealmTest;

/** The server stand-in in its own JVM, started as the README does; this JVM is the t3 client. */
public class WebLogicServerTest {
    /**
     * The child server process, set in startServer and destroyed in stopServer.
     */
    static Process server;
    /**
     * A StringBuffer, because the reader thread appends to it while test threads call indexOf.
     */
    static final StringBuffer log = new StringBuffer();
    static int port;
    public static String url;

    public static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system choose a port; the socket is closed right
        // away and only the number is returned.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** A JVM on the build's class path (CLASSPATH too, for the beacon's "java weblogic.Admin"). */
    public static ProcessBuilder java(String... args) throws Exception {
        // The class path is the absolute classes directory followed by the trimmed contents of
        // classpath.txt, both resolved against the working directory.
        String cp = new File("classes").getAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(new File("classpath.txt").toPath())).trim();
        // Launches the java binary of the JVM running the tests, with acl-boot.jar appended to the
        // boot class path, then the caller's arguments.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Xbootclasspath/a:" + new File("acl-boot.jar").getAbsolutePath(), "-cp", cp));
        cmd.addAll(Arrays.asList(args));
        // Merges stderr into stdout so a single reader captures all output.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The environment variable lets a java command started by the child without -cp see the
        // same classes.
        pb.environment().put("CLASSPATH", cp);
        return pb;
    }

    static boolean waitFor(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Stops early if the server process has died, so a failed start is reported at once
        // instead of after the full wait. The result is checked again after the loop because any
        // of the three conditions may have ended it.
        while (log.indexOf(text) < 0 && System.currentTimeMillis() < end && server.isAlive()) {
            Thread.sleep(100);
        }
        return log.indexOf(text) >= 0;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        url = "t3://127.0.0.1:" + port;
        // The listen port comes from freePort, and the realm settings file from WebLogicRealmTest.
        server = java("-Dweblogic.ListenPort=" + port,
                "-Dlocal.security.properties=" + WebLogicRealmTest.realmSettings().getPath(), "weblogic.Server").start();
        // The reader starts as soon as the process does, so the output pipe is drained from the
        // start. It ends when the stream closes, that is, when the server stops.
        new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
                    for (String line; (line = r.readLine()) != null;) {
                        log.append(line).append('\n');
                    }
                } catch (Exception e) {
                    // the server ended
                }
            }
        }.start();
        // The failure message carries the log so far.
        assertTrue("server up:\n" + log, waitFor("RUNNING mode", 60000));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * A null user gives an anonymous context. Otherwise the principal and credentials are passed,
     * and a wrong password makes the InitialContext constructor throw AuthenticationException, as
     * permissionsAsTheContextsUser checks.
     */
    public static InitialContext context(String url, String user, String credentials) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
        env.put(Context.PROVIDER_URL, url);
        if (user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        return new InitialContext(env);
    }

    static LoginAccessObject login(String user, String credentials) throws Exception {
        LoginAccessObject lao = new LoginAccessObject(context(url, user, credentials));
        lao.setRetryNumber(1);
        return lao;
    }

    @Test
    public void startsTheRealmTheBeansAndTheStartupClass() {
        // Startup lines showing that the realm, both beans, the JMS queue connection factory and
        // the startup class were loaded.
        for (String s : new String[] {"Realm DTIRealm (zallarex.security.weblogic61.ListableRealmImpl",
                "EJB Login (Stateless) deployed at ZallaRexOpen.desktop.Login",
                "EJB DTIProfile (Stateless) deployed at ZallaRex.desktop.DTIProfile",
                "connection factory bound at javax.jms.QueueConnectionFactory",
                "Startup class DTIBeacon (zallarex.security.secsvc.DTIBeaconStartupDef) ran"}) {
            assertTrue(s, log.indexOf(s) >= 0);
        }
    }

    @Test
    public void loginThroughAGuestContext() throws Exception {
        LoginAccessObject guest = login(null, null);
        // A ticket returned by a password login begins with the user id and a colon.
        String ticket = guest.login("alice", "alicepw01").credentials;
        assertTrue(ticket, ticket.startsWith("alice:"));
        try {
            guest.login("alice", "wrong");
            fail("a wrong password is refused");
        } catch (AuthenticationFailed expected) {
        }
        // Validating a ticket returns that same ticket.
        assertEquals(ticket, guest.validateCredentials("alice", ticket).credentials);
        // a file realm user: the password is the credential
        assertEquals("server_apppw", guest.login("server_app", "server_apppw").credentials);
    }

    @Test
    public void permissionsAsTheContextsUser() throws Exception {
        String ticket = login(null, null).login("alice", "alicepw01").credentials;
        // The context's principal is the user and its credential is the ticket, so the permission
        // checks below run as that user.
        LoginAccessObject alice = login("alice", ticket);
        assertTrue(alice.checkPermission("fx.trade", "view").isAuthorized());
        assertFalse(alice.checkPermission("reports", "read").isAuthorized());
        assertTrue(alice.checkPermissionAlive("fx.trade", "view").isAuthorized());
        alice.logout();
        // a server_ user's checks go to server_<resource>, in the file realm
        LoginAccessObject srv = login("server_app", "server_apppw");
        assertTrue(srv.checkPermission("APP1", "launch").isAuthorized());
        assertFalse(srv.checkPermission("APP3", "launch").isAuthorized());
        try {
            context(url, "alice", "wrong");
            fail("a context with a wrong password is refused");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void statisticsReadAndCleared() throws Exception {
        LoginAccessObject guest = login(null, null);
        String ticket = guest.login("carol", "carolpw01").credentials;
        try {
            guest.login("carol", "bad");
        } catch (AuthenticationFailed expected) {
        }
        login("carol", ticket).checkPermission("fx.trade", "execute");

        // Looks up the Login bean's home directly, to call the statistics methods on the remote
        // bean itself.
        Object home = context(url, null, null).lookup("ZallaRexOpen.desktop.Login");
        LoginRemote stats = ((LoginHome) PortableRemoteObject.narrow(home, LoginHome.class)).create();
        // One ten-second deadline covers both the wait for the counters and the later wait for
        // clearing.
        long end = System.currentTimeMillis() + 10000;
        HashMap authen = stats.getLoginAuthenHash();
        // Counters appear asynchronously. Authorization entries are keyed resource/user, as in
        // fx.trade/ followed by the user id.
        while ((authen.get("carol") == null || stats.getLoginAuthorHash().get("fx.trade/carol") == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            authen = stats.getLoginAuthenHash();
        }
        StatusObject carol = (StatusObject) authen.get("carol");
        assertEquals(1, carol.getSuccessfulAttempts());
        assertEquals(1, carol.getFailAttempts());
        assertEquals(1, ((StatusObject) stats.getLoginAuthorHash().get("fx.trade/carol")).getSuccessfulAttempts());
        // The bean reports the listen port as a string, so it is compared with
        // String.valueOf(port).
        assertEquals(String.valueOf(port), stats.getPortNum());
        stats.clearAll();
        while (!stats.getLoginAuthenHash().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(stats.getLoginAuthenHash().isEmpty());
        assertTrue(stats.getLoginAuthorHash().isEmpty());
    }

    @Test
    public void dtiProfileSignOn() throws Exception {
        DTIProfileAccessObject profile = new DTIProfileAccessObject(context(url, null, null));
        // signOn returns 1 on success, while a refusal is thrown with "Invalid User/Passwd" in its
        // message.
        assertEquals(1, profile.signOn("system", "system"));
        // the realm's users sign on with their own passwords
        assertEquals(1, profile.signOn("server_app", "server_apppw"));
        assertEquals(1, profile.signOn("alice", "alicepw01"));
        try {
            profile.signOn("system", "wrong");
            fail("a wrong password is refused");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Invalid User/Passwd"));
        }
    }

    @Test
    public void beaconStartsOnceThePingAnswers() throws Exception {
        // Waits for the beacon's start line in the server log before pinging.
        assertTrue(log.toString(), waitFor("***DTI Beacon with Application Id:35173 and Service ID:DTI_", 30000));
        // Pings the server from a separate JVM; an exit status of 0 and an "RTT = " line in the
        // output mean it answered.
        Process up = java("weblogic.Admin", url, "PING", "1", "1").start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String out = new String(up.getInputStream().readAllBytes());
        assertEquals(0, up.waitFor());
        assertTrue(out, out.contains("RTT = "));
    }
}
