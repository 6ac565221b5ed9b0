package zallarex.desktop.client;

import java.util.Properties;

import zallarex.desktop.ejb.WebLogicServerTest;

/** The server stand-in with its shipped settings, started in the test's JVM on a free loopback port. */
public final class MessagingServer {
    public static final String SERVER_USER = "server_app", SERVER_PWD = "server_apppw";

    /** Kept: RMI holds the server's exported objects only weakly. */
    static weblogic.Server server;

    public static String start() throws Exception {
        int port = WebLogicServerTest.freePort();
        System.setProperty("weblogic.ListenPort", String.valueOf(port));
        Properties settings = new Properties();
        settings.load(MessagingServer.class.getClassLoader().getResourceAsStream("weblogic-server.properties"));
        settings.setProperty("SecurityProperties", "../" + settings.getProperty("SecurityProperties"));
        // the beacon's startup class pings with child JVMs: not part of the messaging jobs
        settings.keySet().removeIf(k -> k.toString().startsWith("StartupClass."));
        server = new weblogic.Server(settings);
        server.start();
        return "t3://127.0.0.1:" + port;
    }
}
