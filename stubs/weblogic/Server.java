/*
 * Stand-in for the WebLogic 6.1 server (weblogic.Server), doing for this project what WebLogic does
 * and no more. It reads its settings (weblogic-server.properties on the class path, or the file in
 * -Dweblogic.ConfigFile), creates the realm (the custom realm under a caching realm that falls back
 * to a file realm), starts an ActiveMQ broker whose queue connection factory it binds at
 * javax.jms.QueueConnectionFactory, deploys the session beans of META-INF/ejb-jar.xml and
 * META-INF/weblogic-ejb-jar.xml, runs the startup classes, and serves t3:// clients over RMI on its
 * listen port. System properties of the same names override the settings.
 */
package weblogic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;
import weblogic.ejb.internal.Deployment;
import weblogic.jndi.WLInitialContextFactory;
import weblogic.jndi.internal.NameSpace;
import weblogic.jndi.internal.NamingSession;
import weblogic.jndi.internal.T3Server;
import weblogic.jndi.internal.T3ServerImpl;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.FileRealm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;

public class Server {
    private static final Category log = Category.getInstance("weblogic.Server");
    /** The server of this JVM (RMI holds exported objects only weakly). */
    private static Server running;

    private final Properties settings;
    private final NameSpace space = new NameSpace();
    private BrokerService broker;
    private T3ServerImpl t3;

    public Server(Properties settings) {
        this.settings = settings;
    }

    private String setting(String key, String dflt) {
        return System.getProperty("weblogic." + key, settings.getProperty(key, dflt)).trim();
    }

    /** Listens on the listen address only; equal instances share one port. */
    static class ListenSocketFactory implements RMIServerSocketFactory, Serializable {
        private final String address;

        ListenSocketFactory(String address) {
            this.address = address;
        }

        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getByName(address));
        }

        public boolean equals(Object o) {
            return o instanceof ListenSocketFactory && address.equals(((ListenSocketFactory) o).address);
        }

        public int hashCode() {
            return address.hashCode();
        }
    }

    public void start() throws Exception {
        String name = setting("Name", "myserver");
        String address = setting("ListenAddress", "127.0.0.1");
        int port = Integer.parseInt(setting("ListenPort", "7001"));
        System.setProperty("weblogic.ListenPort", String.valueOf(port));
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", address);
        }
        if (System.getProperty("java.naming.factory.initial") == null) {
            System.setProperty("java.naming.factory.initial", WLInitialContextFactory.class.getName());
        }
        String secProps = settings.getProperty("SecurityProperties");
        if (secProps != null && System.getProperty("local.security.properties") == null
                && System.getProperty("url.security.properties") == null) {
            System.setProperty("local.security.properties", secProps.trim());
        }
        User system = new User(setting("SystemUser", "system"));
        Security.setCurrentUser(system);

        // t3: the RMI registry and every exported object on the listen port
        ListenSocketFactory ssf = new ListenSocketFactory(address);
        Registry registry = LocateRegistry.createRegistry(port, null, ssf);
        t3 = new T3ServerImpl(name, space, port, ssf);
        registry.rebind(T3Server.REGISTRY_NAME, (T3Server) UnicastRemoteObject.exportObject(t3, port, null, ssf));
        WLInitialContextFactory.setServerNaming(new NamingSession(space, null));
        log.info("<Notice> Listening for t3 connections on t3://" + address + ":" + port);

        // JMS
        broker = new BrokerService();
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(Files.createTempDirectory("weblogic-jms").toFile());
        TransportConnector connector = broker.addConnector("tcp://" + address + ":" + setting("JMSPort", "0"));
        broker.start();
        broker.waitUntilStarted();
        String brokerUrl = connector.getConnectUri().toString();
        String jndiName = setting("JMSConnectionFactory", "javax.jms.QueueConnectionFactory");
        space.bind(jndiName.split("[./]"), new ActiveMQConnectionFactory(brokerUrl), true);
        log.info("<Notice> JMS server " + brokerUrl + " is up, its connection factory bound at " + jndiName);

        // the realm
        String realmClass = setting("RealmClassName", null);
        String realmName = setting("RealmName", "DTIRealm");
        FileRealm fileRealm = FileRealm.load(setting("FileRealm", "fileRealm.properties"));
        BasicRealm custom = (BasicRealm) Class.forName(realmClass).getDeclaredConstructor().newInstance();
        CachingRealm realm = new CachingRealm(custom, fileRealm,
                Long.parseLong(setting("CachingRealm.TTLMillis", "60000")));
        Security.setRealm(realm);
        realm.init(realmName, system);
        realm.load(realmName, system);
        log.info("<Notice> Realm " + realmName + " (" + realmClass + " under the caching realm, fallback "
                + fileRealm.getName() + ") is up");

        // the beans
        deploy(port, ssf);

        // the startup classes
        for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
            if (key.startsWith("StartupClass.")) {
                String startupName = key.substring("StartupClass.".length());
                T3StartupDef def = (T3StartupDef) Class.forName(settings.getProperty(key).trim())
                        .getDeclaredConstructor().newInstance();
                // Startup classes get an empty services object here, whereas WebLogic hands them
                // working T3 services.
                def.setServices(new T3ServicesDef() {
                });
                // The argument table is always empty here, whereas WebLogic passes the arguments
                // configured for the startup class.
                String result = def.startup(startupName, new Hashtable());
                log.info("<Notice> Startup class " + startupName + " (" + def.getClass().getName() + ") ran: " + result);
            }
        }

        t3.setRunning(true);
        log.info("<Notice> Server " + name + " started in RUNNING mode on t3://" + address + ":" + port);
    }

    private static Document parse(String resource) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        InputStream in = Server.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("descriptor not found on the class path: " + resource);
        }
        try {
            return b.parse(in);
        } finally {
            in.close();
        }
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
    }

    /** Deploys each session bean of the descriptors at its JNDI name; a bean whose classes are missing is left out. */
    private void deploy(int port, RMIServerSocketFactory ssf) throws Exception {
        Map<String, String> jndiNames = new HashMap<String, String>();
        NodeList wl = parse(setting("WebLogicEJBDescriptor", "META-INF/weblogic-ejb-jar.xml"))
                .getElementsByTagName("weblogic-enterprise-bean");
        for (int i = 0; i < wl.getLength(); i++) {
            Element e = (Element) wl.item(i);
            jndiNames.put(text(e, "ejb-name"), text(e, "jndi-name"));
        }
        NodeList beans = parse(setting("EJBDescriptor", "META-INF/ejb-jar.xml")).getElementsByTagName("session");
        for (int i = 0; i < beans.getLength(); i++) {
            Element e = (Element) beans.item(i);
            String ejbName = text(e, "ejb-name");
            String jndiName = jndiNames.get(ejbName);
            try {
                Deployment d = new Deployment(ejbName, jndiName, Class.forName(text(e, "home")),
                        Class.forName(text(e, "remote")), Class.forName(text(e, "ejb-class")),
                        "Stateful".equalsIgnoreCase(text(e, "session-type")), port, ssf);
                space.bind(jndiName.split("[./]"), d, true);
                log.info("<Notice> EJB " + ejbName + " (" + text(e, "session-type") + ") deployed at " + jndiName);
            } catch (ClassNotFoundException | NoClassDefFoundError ex) {
                log.warn("<Warning> EJB " + ejbName + " not deployed, its classes are missing: " + ex);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%c{1}] %m%n")));
            Category.getRoot().setPriority(Priority.toPriority(System.getProperty("LogLevel", "INFO")));
        }
        Properties settings = new Properties();
        String file = System.getProperty("weblogic.ConfigFile");
        InputStream in = file != null ? new FileInputStream(file)
                : Server.class.getClassLoader().getResourceAsStream("weblogic-server.properties");
        if (in == null) {
            throw new IOException("weblogic-server.properties not found on the class path");
        }
        settings.load(in);
        in.close();
        running = new Server(settings);
        running.start();
    }
}
