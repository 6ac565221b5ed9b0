/*
 * A command-line job that gathers login and message statistics from a list of application servers
 * and stores them in a database through stored procedures. main checks its arguments,
 * loadProperties fills the static settings and sets up log4j, and then the constructor runs the
 * whole job. processStatistics opens the connection and statements, reads the server URLs for the
 * given location and WLS value, and, for each URL, gets a Login bean over JNDI, writes its three
 * maps with updateDB and clears them on the bean. Instance fields carry the connection,
 * statements, context, bean and current maps between these methods, so loadProperties must run
 * before the constructor.
 */
package zallarex.desktop.client;

import com.sybase.jdbc2.jdbc.SybDriver;

import zallarex.desktop.ejb.Login.LoginHome;
import zallarex.desktop.ejb.Login.LoginRemote;
import zallarex.security.statistics.StatusObject;

import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class UpdateStatistics {

    /**
     * Filled again for each URL. The authen map goes from user id to StatusObject, the author map
     * from a "first/second" key to StatusObject, and the msg map from a "first/second" key to an
     * Integer count.
     */
    private HashMap loginAuthorHash = null, loginAuthenHash = null, msgHash = null;
    private String portNum = null;
    private LoginRemote loginBean = null;
    private LoginHome loginHome = null;
    /**
     * Set by getInitialContext and closed by closeCtx, both after each URL and in
     * processStatistics' finally block.
     */
    private InitialContext ctx = null;
    /**
     * Static settings are set only by loadProperties and stay null until it runs.
     */
    private static String location = null, wls = null, statsType = null;
    private static String dbServer = null, dbUserName = null, dbPassword = null;
    private static final String NY_DEV_DBDRIVER = "com.sybase.jdbc2.jdbc.SybDriver";

    /**
     * Ends true only when both the connection and all four statements were created.
     */
    private boolean dbInitialized = false;
    private Connection con = null;
    private CallableStatement pstAuthor = null, pstAuthen = null, pstMsg = null;
    private PreparedStatement pstURL = null;
    private ResultSet rs = null;

    private int totalAuthenSuccess = 0;

    private static String appServerUID = null;
    private static String appServerPwd = null;
    private static String appServerName = null;
    private static String appServerJNDI = null;

    /**
     * getURLs appends rows to this same Vector and returns it, so the assignment in
     * processStatistics keeps the same object.
     */
    private static Vector DTI_URL = new Vector();

    static Category cat = Category.getInstance(UpdateStatistics.class.getName());

    static PropertyConfigurator pc = null;
    private static ConfigServiceAgent csAgent = null;
    private static final String DTI_STATS_APP_ID = "<CONFIG_APP_ID>";
    private static final String DTI_STATS_DB_SERVER = "gfidti.stats.DB.server";


    /**
     * Does all the work in the constructor, so the static settings must already be loaded.
     */
    public UpdateStatistics() {
        processStatistics();
    }

    /**
     * Each URL gets its own try, so an exception from one server is logged and the loop moves on.
     * A URL whose context or bean could not be obtained leaves loginBean null and is skipped.
     */
    private void processStatistics() {
        try {
            if (createDBConnection()) {
                DTI_URL = getURLs();
                for (int i = 0; i < DTI_URL.size(); i++) {
                    try {
                        createLoginBean((String) DTI_URL.elementAt(i));
                        cat.info("LoginBean: " + loginBean);
                        if (loginBean != null) {
                            loginAuthenHash = loginBean.getLoginAuthenHash();
                            loginAuthorHash = loginBean.getLoginAuthorHash();
                            msgHash = loginBean.getMsgSentHash();
                            updateDB((String) DTI_URL.elementAt(i));
                            // updateDB catches its own errors, so the counters on the server are
                            // cleared even when some rows failed to write.
                            loginBean.clearAll();
                            closeCtx();
                        }
                    } catch (Exception ex) {
                        cat.error(ex);
                    }
                }
            }
        } catch (Exception e) {
            cat.error(e);
        } finally {
            closeDBConnection();
            closeCtx();
        }
    }

    /* Read DB and app server settings and configure log4j */
    static void loadProperties(String loc, String wlsVersion, String WLS_user, String WLS_pswd, String type) {
        // Any exception here prints a message and ends the process with status 1.
        try {
            csAgent = ConfigServiceAgent.getInstance(DTI_STATS_APP_ID);
            ConfigurationDataProvider dataProvider = ConfigServiceAgent.getPropertiesProvider();
            System.out.println("ConfigurationDataProvider =" + dataProvider);
            dbServer = dataProvider.getString(DTI_STATS_DB_SERVER);
            System.out.println("dbServer from Config Server=" + dbServer);
            // Falls back to the stats.DB.server system property when the config value is null or
            // empty.
            if (dbServer == null || dbServer.equals("")) {
                dbServer = (String) System.getProperties().get("stats.DB.server");
                System.out.println("dbServer from System.properties=" + dbServer);
            }
            dbUserName = (String) System.getProperties().get("stats.DB.user");
            dbPassword = (String) System.getProperties().get("stats.DB.pswd");
            appServerUID = WLS_user;
            appServerPwd = WLS_pswd;
            // The JNDI factory is fixed to WebLogic's, whatever wlsVersion holds.
            appServerJNDI = "weblogic.jndi.WLInitialContextFactory";
            /* Set loc and type */
            location = loc;
            wls = wlsVersion;
            statsType = type;
            /* Create log4j properties */
            Properties ps = new Properties();
            ps.setProperty("log4j.rootCategory", "DEBUG, A1");
            ps.setProperty("log4j.appender.A1", "org.apache.log4j.FileAppender");
            ps.setProperty("log4j.appender.A1.File", "Stats.log");
            ps.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
            ps.setProperty("log4j.appender.A1.layout.ConversionPattern", "%d [%t] %-5p %c - %m %L%n");

            // Sends DEBUG and above to Stats.log in the working directory, with date, thread,
            // level, category, message and line number on each line.
            PropertyConfigurator.configure(ps);

        } catch (Exception e) {
            System.out.println(" ERROR!!!  " + e);
            System.exit(1);
        }
    }

    /**
     * Builds the JNDI environment from the URL and the stored credentials and masks the password
     * in the logs. On NamingException it returns null, which callers treat as "skip this server".
     */
    private InitialContext getInitialContext(String url) {
        try {
            cat.info("Logging in as: URL: " + url + " User: " + appServerUID + "/****");

            Properties prop = new Properties();
            prop.put(Context.INITIAL_CONTEXT_FACTORY, appServerJNDI);
            prop.put(Context.PROVIDER_URL, url);
            prop.put(Context.SECURITY_PRINCIPAL, appServerUID);
            prop.put(Context.SECURITY_CREDENTIALS, appServerPwd);

            ctx = new InitialContext(prop);
        } catch (NamingException e) {
            cat.error("NamingException: " + appServerUID + "/****@" + url);
            ctx = null;
        }
        return ctx;

    }

    /**
     * Resets ctx and loginBean first, so that a failed context leaves the bean null. A failed
     * lookup, narrow or create ends the process with status 1. System.exit does not run finally
     * blocks, so the remaining URLs are not processed.
     */
    private void createLoginBean(String url) {
        ctx = null;
        loginBean = null;

        ctx = getInitialContext(url);
        if (ctx != null) {
            try {
                Object obj = ctx.lookup("ZallaRexOpen.desktop.Login");
                loginHome = (LoginHome) PortableRemoteObject.narrow(obj, LoginHome.class);

                // Use the LoginHome interface to create a new Login bean.
                loginBean = loginHome.create();
            } catch (NamingException exc) {
                cat.error("LoginBean creation: ", exc);
                System.exit(1);
            } catch (CreateException exc) {
                cat.error("LoginBean creation: ", exc);
                System.exit(1);
            } catch (RemoteException exc) {
                cat.error("LoginBean creation: ", exc);
                System.exit(1);
            }
        }
    }


    /**
     * Any failure to load the driver class exits with status 1. If the connection fails, con stays
     * null, prepareCall then throws a NullPointerException, that is caught, and the method returns
     * false, so no URLs are processed.
     */
    private boolean createDBConnection() {

        try {
            Class.forName(NY_DEV_DBDRIVER);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        try {
            cat.info("@@@Connecting to: " + dbUserName + "/****@" + dbServer);
            DriverManager.registerDriver(new SybDriver());
            con = DriverManager.getConnection(dbServer, dbUserName, dbPassword);
            cat.info("DB connection created");
            dbInitialized = true;
        } catch (Exception e) {
            cat.error("DATABASE ERROR: " + dbUserName + "/****@" + dbServer);
            cat.error(e.toString());
            dbInitialized = false;

        }


        try {
            // The placeholder counts must match the setters in updateDB: authen takes url, user,
            // successes, failures and type; author takes url, two key parts, successes, failures
            // and type; msg takes url, date, two key parts and count.
            String sqlAuthen = "execute dti_AuthenticationStats_prc ?,?,?,?,?";
            pstAuthen = con.prepareCall(sqlAuthen);

            String sqlAuthor = "execute dti_AuthorizationStats_prc ?,?,?,?,?,?";
            pstAuthor = con.prepareCall(sqlAuthor);

            String sqlMsg = "execute dti_MsgStats_prc ?,?,?,?,?";
            pstMsg = con.prepareCall(sqlMsg);

            String sqlURL = "SELECT URL from dti_SecURL where Location = ? and WLS = ?";
            pstURL = con.prepareStatement(sqlURL);

        } catch (Exception ex) {
            cat.error("Can not create prepared statements: " + ex.toString());
            dbInitialized = false;
        }
        return dbInitialized;

    }

    /**
     * Binds location and WLS and appends each URL value. On an exception it logs and returns
     * whatever was collected so far. An empty result makes the processing loop do nothing.
     */
    private Vector getURLs() {

        try {
            if (con != null) {
                pstURL.setString(1, location);
                pstURL.setString(2, wls);

                rs = pstURL.executeQuery();
                while (rs.next()) {
                    DTI_URL.add(rs.getString("URL"));
                    cat.info(rs.getString("URL"));
                    System.out.println(rs.getString("URL"));
                }
                rs.close();
            }

        } catch (Exception e) {
            cat.error("SQL Exception getURLs: " + e);
        }

        return DTI_URL;
    }

    /**
     * Writes three tables in three independent passes, each in its own try, so a failure in one
     * pass does not stop the others. A failing execute is logged and the loop continues. Any other
     * exception, such as a null map or a bad key, ends only that pass.
     */
    private void updateDB(String url) {
        String appId = null, destAppId = null, userId = null;
        StatusObject statusObj = null;
        int msgCount = 0;
        Set appId_set = null, userId_set = null;
        Iterator appId_iter = null, userId_iter = null;

        try {
            // userId is still null at this point, so the log shows null.
            cat.debug("BEFORE Type=" + statsType + "  User=" + userId + "  AutheHash: " + loginAuthenHash);
            userId_set = loginAuthenHash.keySet();
            userId_iter = userId_set.iterator();
            while (userId_iter.hasNext()) {
                userId = (String) userId_iter.next();
                statusObj = (StatusObject) loginAuthenHash.get(userId);

                cat.debug("statusObj.getFailAttempts()=" + statusObj.getFailAttempts());
                cat.debug("URL=" + url);
                pstAuthen.setString(1, url);
                pstAuthen.setString(2, userId);
                pstAuthen.setInt(3, statusObj.getSuccessfulAttempts());
                pstAuthen.setInt(4, statusObj.getFailAttempts());
                pstAuthen.setString(5, statsType);

                try {
                    pstAuthen.execute();
                } catch (SQLException eSQL) {
                    cat.error(eSQL.toString());
                    eSQL.printStackTrace();
                }
            }
        } catch (Exception e) {
            cat.error("Exception while updating AuthenticationStats table  " + e);
        }

        try {
            appId_set = loginAuthorHash.keySet();
            appId_iter = appId_set.iterator();
            while (appId_iter.hasNext()) {
                appId = (String) appId_iter.next();
                cat.debug("AppId=" + appId);
                statusObj = (StatusObject) loginAuthorHash.get(appId);
                pstAuthor.setString(1, url);
                // Splits the key at the first "/": "A/B" gives "A" and "B", and "A/B/C" gives "A"
                // and "B/C". A key without "/" makes substring(0, -1) throw, which ends the rest
                // of this pass.
                pstAuthor.setString(2, appId.substring(0, appId.indexOf("/")));
                pstAuthor.setString(3, appId.substring(appId.indexOf("/") + 1));
                pstAuthor.setInt(4, statusObj.getSuccessfulAttempts());
                pstAuthor.setInt(5, statusObj.getFailAttempts());
                pstAuthor.setString(6, statsType);

                try {
                    pstAuthor.execute();
                } catch (SQLException eSQL) {
                    cat.error(eSQL.toString());
                    eSQL.printStackTrace();
                }
            }
        } catch (Exception e) {
            cat.error("Exception while updating AuthorizationStats table  " + e);
        }

        try {
            appId_set = msgHash.keySet();
            appId_iter = appId_set.iterator();
            while (appId_iter.hasNext()) {
                appId = (String) appId_iter.next();
                // A null value or a non-Integer value throws here and ends the message pass.
                msgCount = ((Integer) msgHash.get(appId)).intValue();
                pstMsg.setString(1, url);
                // Each message row gets the current day at local midnight. See getTodayDate.
                pstMsg.setDate(2, new java.sql.Date(getTodayDate().getTime()));
                pstMsg.setString(3, appId.substring(0, appId.indexOf("/")));
                pstMsg.setString(4, appId.substring(appId.indexOf("/") + 1));
                pstMsg.setInt(5, msgCount);

                try {
                    pstMsg.execute();
                } catch (SQLException eSQL) {
                    cat.error(eSQL.toString());
                    eSQL.printStackTrace();
                }
            }
        } catch (Exception e) {
            cat.error("Exception while updating MsgStats table  " + e);
        }


    }

    /**
     * Copies only the year, month and day, so the time fields are zero in the default time zone.
     * For example, a run at 14:35 on some day gives 00:00 of that same day.
     */
    private java.util.Date getTodayDate() {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar c = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        return c.getTime();
    }

    /**
     * Closes each statement and then the connection in separate tries, so one failed close does
     * not stop the rest.
     */
    private void closeDBConnection() {
        if (pstAuthor != null) {
            try {
                pstAuthor.close();
            } catch (Exception ex) {
                cat.error("Could not close SQL Statement");
            }
        }

        if (pstAuthen != null) {
            try {
                pstAuthen.close();
            } catch (Exception ex) {
                cat.error("Could not close SQL Statement");
            }
        }
        if (pstMsg != null) {
            try {
                pstMsg.close();
            } catch (Exception ex) {
                cat.error("Could not close SQL Statement");
            }
        }

        if (con != null) {
            try {
                con.close();
            } catch (Exception ex) {
                cat.error("Could not close DB Connection");
            }
        }
    }

    /**
     * Closes the context but leaves the field set.
     */
    private void closeCtx() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception ex) {
                cat.error("Could not close ctx");
            }
        }
    }


    /**
     * Expects the arguments in this order: location, WLS version, app server user, app server
     * password and stats type. Fewer than five exits with status 1, and extra arguments are
     * ignored.
     */
    public static void main(String[] args) {
        try {
            if (args.length < 5) {
                System.out.println("Can not start job. Insufficient number of parameters");
                System.exit(1);
            } else {
                System.out.println("Start UpdateStatistics for " + args[0]);
                loadProperties(args[0], args[1], args[2], args[3], args[4]);
            }
            new UpdateStatistics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
