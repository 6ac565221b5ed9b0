/*
 * Adapts the SiteMinder Java agent API to the security subsystem's session interface. Static
 * initialization reads policy-server, port, agent and fallback settings from Config, builds the
 * reason-code table, registers every policy server in one InitDef, optionally subscribes a
 * listener, and initializes one shared AgentAPI. Each instance then logs a user on with a password
 * or a ticket and hands out principals and authorizations, while validateSession and authorize
 * re-check an existing session definition. Failed agent calls in a row are counted in
 * getExceptionAndWarning; past a limit, calls go to FakeSMinderSession, which successful calls
 * keep supplied with cached logins and authorizations.
 */
package zallarex.security.siteminder;

import zallarex.beacon.ZallaRexBeacon;
import zallarex.connections.GFIRVConnectionException;
import zallarex.connections.GFIRVFactory;
import zallarex.connections.GFIRVSubscriber;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.ExpiredSession;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsvc.DTIBeaconThread;
import zallarex.security.secsvc.SecurityServiceFactory;
import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;
import zallarex.security.util.Config;
import zallarex.util.GFIStringUtils;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.Properties;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.UserCredentials;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * The internal SMinder session implements the Security Subsystem Session interface,
 *  and includes methods to log on to the security subsystem, to retrieve principals,
 *  and to retrieve authorizations.
 *
 */
public class SMinderSession implements SecSystemSession {
    /**
     * Per-instance login state: the user id, the session definition filled by the agent's login,
     * the principal and the ticket. isLoggedIn reads only mSessionDef and mId.
     */
    private String                    mId         = null;
    private SessionDef                mSessionDef = null;
    private SMinderPrincipal          mPrincipal = null;
    private SMinderTicket                mTicket = null;

    /**
     * Config keys read by init(). The host key gets a 1-based server number appended, so
     * sminder_host1 names the first policy server.
     */
    public static final String SMINDER_PROPERTIES_FILE_NAME = "sminder.properties";
    public static final String SMINDER_POLICYSERVER_NUMBER_PROP = "sminder_policyServer_num";
    public static final String SMINDER_HOST_PROP = "sminder_host";
    public static final String SMINDER_AUTHENTICATION_PORT_PROP = "sminder_authentication_port";
    public static final String SMINDER_AUTHORIZATION_PORT_PROP = "sminder_authorization_port";
    public static final String SMINDER_ACCOUNTING_PORT_PROP = "sminder_accounting_port";
    public static final String SMINDER_CONNECTION_MIN_PROP = "sminder_connectionMin";
    public static final String SMINDER_CONNECTION_MAX_PROP = "sminder_connectionMax";
    public static final String SMINDER_CONNECTION_STEP_PROP = "sminder_connectionStep";
    public static final String SMINDER_TIMEOUT_PROP = "sminder_timeout";
    public static final String SMINDER_AGENT_ID_PROP = "sminder_agent_id";
    public static final String SMINDER_AGENT_SECRET_PROP = "sminder_agent_secret";
    public static final String SMINDER_LOGIN_RESOURCE_PROP = "sminder_login_resource";
    public static final String SMINDER_ROOT_RESOURCE_PROP = "sminder_root_resource";
    public static final String SMINDER_TIMEOUT_EXTENSION_PROP = "sminder_timeout_extension";
    /**
     * Keys for the optional listener. When rv_listening_enabled is true, the callback's flags
     * govern fallback instead of isSiteminderDown.
     */
    public static final String RV_LISTENING_SUBJECT = "rv_listening_subjects";
    public static final String RV_LISTENING_ENABLED = "rv_listening_enabled";

    /**
     * Defaults that init() replaces with configured values. PSNUM also sizes HOST and serverDef,
     * and both arrays are recreated once the configured count is known.
     */
    public static int PSNUM = 4;
    public static String HOST[] = new String[PSNUM];
    public static int AUTHENTICATION_PORT = 44442;
    public static int AUTHORIZATION_PORT  = 44443;
    public static int ACCOUNTING_PORT  = 44441;
    public static int CONNECTION_MIN = 1;
    public static int CONNECTION_MAX = 1;
    public static int CONNECTION_STEP = 1;
    public static int TIMEOUT = 20;
    public static String AGENT_ID  = "<agent-id>";
    public static String AGENT_SECRET  = "<agent-secret>";
    public static String LOGIN_RESOURCE  = "/gfidti";
    public static String ROOT_RESOURCE  = "/gfidti_resources";
    /**
     * These three name optional keys. When they are absent, init() keeps the defaults of
     * siteminderSingleThreaded, enableSiteminderFallback and numOfAllowableSiteminderFailures.
     */
    public static String SITEMINDER_SINGLE_THREADED = "siteminderSingleThreaded";
    public static String ENABLE_SITEMINDER_FALLBACK = "enableSiteminderFallback";
    public static String NUMBER_OF_ALLOWABLE_SITEMINDER_FAILURES = "numOfAllowableSiteminderFailures";

    /**
     * Agent state shared by all sessions: one AgentAPI initialized in connect() from initDef,
     * which holds one ServerDef per policy server.
     */
    static AgentAPI agentApi = null;
    static ServerDef serverDef[] = new ServerDef[PSNUM];
    static InitDef initDef = null;
    /**
     * When siteminderSingleThreaded is true, every AgentAPI call in this class runs inside a block
     * on this lock, so only one call reaches the agent at a time; otherwise calls run
     * concurrently.
     */
    static Object smLock = new Object();
    static boolean siteminderSingleThreaded = false;

    final static int NO_PASSWORD_CONTROLS = 0;
    final static int PASSWORD_EXPIRED = -1;

    /**
     * These static fields must stay declared above the static block that calls init(). Java runs
     * static initializers in textual order, so declarations with initializers placed after that
     * block would overwrite what init() stores.
     */
    private static Config config = null;

    private static boolean isInitialized = false;

    /**
     * Client address passed to every agent call; stays a bare asterisk until connect() succeeds.
     */
    private static String clientAddressString = "*";
    /**
     * Filled by connect(): loginResourceDef and realmDef are reused by every later login and
     * authorize call, and realmDef is completed by the isProtected check there.
     */
    private static ResourceContextDef loginResourceDef = null;
    private static ResourceContextDef rootResourceDef = null;
    private static RealmDef realmDef = null;
    /**
     * Empty credentials and attributes shared by validateSession, which sends no password, and by
     * authorize.
     */
    private static UserCredentials dummyUserCredentials = new UserCredentials();
    private static AttributeList dummyAttributeList = new AttributeList();

    /**
     * getExceptionAndWarning counts failed agent calls in a row here. When the count reaches
     * numOfAllowableSiteminderFailures with fallback enabled, it sets isSiteminderDown, and the
     * non-listening paths then call fakeSMinderSession. The limit stays 9999 when the config gives
     * none.
     */
    private static int numSiteminderFailures = 0;
    private static int numOfAllowableSiteminderFailures = 9999;
    private static boolean enableSiteminderFallback = false;
    /**
     * The field is private and nothing in this class sets it back to false, so once raised it
     * stays raised.
     */
    private static boolean isSiteminderDown = false;
    private static boolean rvListeningEnabled = false;
    /**
     * Cache of accepted logins and authorizations. init() creates it only when fallback is
     * enabled; the listening paths create it on demand because they test the callback's caching
     * flag, not enableSiteminderFallback.
     */
    private static FakeSMinderSession fakeSMinderSession = null;

    /**
     * Added to the session's idle timeout by validateSession when not listening, and handed to the
     * callback when listening; rvAppId and rvListeningSubject configure the subscriber made in
     * init().
     */
    private static int TIMEOUT_EXTENSION =0;
    private static String rvAppId = null;
    private static String rvListeningSubject = null;
    private static boolean siteMinderCredentialsAutoValid = false;
    private static GFIRVSubscriber subscriber = null;

    /**
     * Reason-code table indexed by SiteMinder reason code. It stays empty until the static block
     * below fills it, so decodeReason treats every code as unexpected before then.
     */
    static SMExcInfo smExceptions[] = new SMExcInfo[0];


        /**
         * Declared ahead of both static blocks, so logging from init() and the table loader
         * already has a category to write to.
         */
        static Category         cat         = Category.getInstance(SMinderSession.class.getName());
        static {
            Category testcat = Category.getInstance(SMinderSession.class.getName());
            // When the root category has no appenders yet, a basic console setup is installed so
            // fatal messages from initialization still appear.
            if ( !testcat.getRoot().getAllAppenders().hasMoreElements()) {
                BasicConfigurator.configure();
                // Default to WARN when no appenders have been configured
                Category.getRoot().setPriority(Priority.WARN);
            }
        }

    static {
        // Initialize properties
         init();
        // Initialize error codes from config file
        String val = null;
        // Builds smExceptions from SM_reason.max and the SM_reason.<i> keys; runs after init(),
        // which creates config. If SM_reason.max is missing, parseInt(null) throws, the catch logs
        // a second fatal message, max stays -1 and becomes 0, and the table is left empty.
        val = config.getString("SM_reason.max");
        if (val == null) {
            cat.fatal("Did not find any value for SM_reason.max in config");
        }
        int max = -1;
        try {
            max = Integer.parseInt(val);
        } catch (Exception exc) {
            cat.fatal("Invalid value for SM_reason.max in config");
        }
        max ++;    // reason codes run from 0 to max inclusive
        // Create the static array of error codes
        smExceptions = new SMExcInfo[max];
        // For each reason i, reads SM_reason.i.msg, .userMsg, .urlType and .excClass; with
        // SM_reason.max=5 this runs for i = 0 through 5. Missing keys leave null fields, which
        // decodeReason and translateReason tolerate.
        for (int i = 0; i < max; i ++) {
            String msgProp = new StringBuffer().append("SM_reason.").append(i).append(".msg").toString();
            String userMsgProp = new StringBuffer().append("SM_reason.").append(i).append(".userMsg").toString();
            String urlTypeProp = new StringBuffer().append("SM_reason.").append(i).append(".urlType").toString();
            String excClassProp = new StringBuffer().append("SM_reason.").append(i).append(".excClass").toString();
            String msg = config.getString(msgProp);
            String userMsg = config.getString(userMsgProp);
            String urlType = config.getString(urlTypeProp);
            String URL = null;
            String excClass = config.getString(excClassProp);
            // The URL is looked up indirectly: urlType holds the name of another config key whose
            // value is the URL. A missing URL is only logged, and the entry is still built with a
            // null url, so translateReason omits the URL text.
            if (urlType != null) {
                URL = config.getString(urlType);
                if (URL == null) {
                    cat.fatal(new StringBuffer().append(urlType).append(" is not specified in the config!!!").toString());

                }
            }
            cat.debug(new StringBuffer().append("SM_Reason ").append(i).append("|").append(urlType).append("|").append(excClass).append("|").append("|").append(userMsg).append("|").append(URL).toString());
            // The entry's index equals its reason code, which decodeReason and translateReason
            // rely on when they index by sd.reason.
            smExceptions[i] = new SMExcInfo (i, msg, userMsg, excClass, URL);
        }
    }

    /**
     * Loads settings and starts the agent; the early return makes later calls do nothing once a
     * connection has succeeded. A missing required key logs a fatal message and returns false
     * before any ServerDef is built or connection made, leaving isInitialized false. A non-numeric
     * value makes parseInt throw NumberFormatException, which the catch here does not handle, so
     * it leaves init() and fails class initialization.
     */
    private static boolean init() {
        try {
            if (isInitialized) {
                return isInitialized;
            }
            // Load config file
            if (config == null) {
                config = new Config();
            }
            String val = null;
            cat.info(" ***** Running new version for N Policy Servers!");

            // The container's listen port is read only to be logged.
            String port_num = (String)System.getProperties().get("weblogic.ListenPort");
            cat.info(new StringBuffer().append(" ***** Port Num: ").append(port_num).toString());
            // PolicServer Num
            val = config.getString(SMINDER_POLICYSERVER_NUMBER_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_POLICYSERVER_NUMBER_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            // PSNUM must be at least 1, because initDef is built from serverDef[0] further down.
            PSNUM = Integer.parseInt(val.trim());
            HOST = new String[PSNUM];
            cat.info(new StringBuffer().append("PSNUM=").append(PSNUM).append(" before initiating").toString());


            //Host
            for (int i = 0 ; i < PSNUM; i ++) {
                cat.info(new StringBuffer().append("PSNUM=").append(PSNUM).append("  ").append(i).toString());
                HOST[i] = new String();
            }
            // Host keys are numbered from 1 while HOST is indexed from 0. With PSNUM=2,
            // sminder_host1 goes to HOST[0] and sminder_host2 to HOST[1].
            for (int i = 0 ; i < PSNUM; i ++) {
                val = config.getString(new StringBuffer().append(SMINDER_HOST_PROP).append(new Integer(i + 1).toString()).toString());
                if (val == null) {
                    cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_HOST_PROP).append(new Integer(i + 1).toString()).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                    return false;
                }
                HOST[i] = val.trim();
            }
            //AUTHENTICATION_PORT
            val = config.getString(SMINDER_AUTHENTICATION_PORT_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_AUTHENTICATION_PORT_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            AUTHENTICATION_PORT = Integer.parseInt(val.trim());
            //AUTHORIZATION_PORT
            val = config.getString(SMINDER_AUTHORIZATION_PORT_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_AUTHORIZATION_PORT_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            AUTHORIZATION_PORT = Integer.parseInt(val.trim());
            //ACCOUNTING_PORT
            val = config.getString(SMINDER_ACCOUNTING_PORT_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_ACCOUNTING_PORT_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            ACCOUNTING_PORT = Integer.parseInt(val.trim());

            //CONNECTION_MIN
            val = config.getString(SMINDER_CONNECTION_MIN_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_CONNECTION_MIN_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            CONNECTION_MIN = Integer.parseInt(val.trim());
            //CONNECTION_MAX
            val = config.getString(SMINDER_CONNECTION_MAX_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_CONNECTION_MAX_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            CONNECTION_MAX = Integer.parseInt(val.trim());
            //CONNECTION_STEP
            val = config.getString(SMINDER_CONNECTION_STEP_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_CONNECTION_STEP_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            CONNECTION_STEP = Integer.parseInt(val.trim());
            //TIMEOUT
            val = config.getString(SMINDER_TIMEOUT_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_TIMEOUT_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            TIMEOUT = Integer.parseInt(val.trim());

            //TIMEOUT_EXTENSION
            val = config.getString(SMINDER_TIMEOUT_EXTENSION_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_TIMEOUT_EXTENSION_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            TIMEOUT_EXTENSION = Integer.parseInt(val.trim());
            //AGENT_ID
            val = config.getString(SMINDER_AGENT_ID_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_AGENT_ID_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            AGENT_ID = val.trim();
            //AGENT_SECRET
            val = config.getString(SMINDER_AGENT_SECRET_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_AGENT_SECRET_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            AGENT_SECRET = val.trim();
            //LOGIN_RESOURCE
            val = config.getString(SMINDER_LOGIN_RESOURCE_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_LOGIN_RESOURCE_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            LOGIN_RESOURCE = val.trim();
            //ROOT_RESOURCE
            val = config.getString(SMINDER_ROOT_RESOURCE_PROP);
            if (val == null) {
                cat.fatal(new StringBuffer().append("Could not find property ").append(SMINDER_ROOT_RESOURCE_PROP).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
                return false;
            }
            ROOT_RESOURCE = val.trim();

            //siteminderSingleThreaded
            val = config.getString(SITEMINDER_SINGLE_THREADED);
            if (val != null) {
                siteminderSingleThreaded = new Boolean(val.trim()).booleanValue();
            }
            cat.info(new StringBuffer().append("siteminderSingleThreaded is set to ").append(siteminderSingleThreaded).toString());

            //enableSiteminderFallback
            val = config.getString(ENABLE_SITEMINDER_FALLBACK);
            if (val != null) {
                enableSiteminderFallback = new Boolean(val.trim()).booleanValue();
            }
            cat.info(new StringBuffer().append("enableSiteminderFallback is set to ").append(enableSiteminderFallback).toString());

            //numOfAllowableSiteminderFailures
            val = config.getString(NUMBER_OF_ALLOWABLE_SITEMINDER_FAILURES);
            if (val != null) {
                numOfAllowableSiteminderFailures = Integer.parseInt(val.trim());
            }
            cat.info(new StringBuffer().append("numOfAllowableSiteminderFailures is set to ").append(numOfAllowableSiteminderFailures).toString());

            val = config.getString(RV_LISTENING_ENABLED);
            if (val != null) {
                rvListeningEnabled = new Boolean(val.trim()).booleanValue();
            }
            cat.info(new StringBuffer().append("rvListeningEnabled is set to ").append(rvListeningEnabled).toString());

            // Listener settings are read only when listening is enabled. Otherwise rvAppId and
            // rvListeningSubject stay null and no subscriber is made.
            if(rvListeningEnabled) {
                val = config.getString("GFIBEACON.Appid");
                if (val != null) {
                    rvAppId = val.trim();
                }
                cat.info(new StringBuffer().append("rvAppId is set to ").append(rvAppId).toString());

                val = config.getString(RV_LISTENING_SUBJECT);
                if (val != null) {
                    rvListeningSubject = val.trim();
                        // A suffix from the rv_listening_uniqueid system property is added when
                        // present, then .> is appended. For subject a.b and id n1 the result is
                        // a.b.n1.>; without an id it is a.b.>.
                        String uniqueIdentifier = System.getProperty("rv_listening_uniqueid");
                        if (!GFIStringUtils.isEmpty(uniqueIdentifier)) {
                            rvListeningSubject = rvListeningSubject + "." + uniqueIdentifier;
                        }
                        rvListeningSubject = rvListeningSubject + ".>";
                }
                cat.info(new StringBuffer().append("rvListeningSubject is set to ").append(rvListeningSubject).toString());
            }

        } catch (SecurityServiceException exc) {
            // Only a SecurityServiceException from config loading is caught. Execution then
            // continues below with whatever the fields held when it was raised, including their
            // defaults.
            cat.fatal(new StringBuffer().append("Got exception while loading security properties file" + "\n" + "\t\t").append(exc).append("\n" + "\t\t\t").append("CAN NOT CONTINUE...").toString());
        }
        // The non-listening paths call fakeSMinderSession without a null check, guarded only by
        // enableSiteminderFallback, so it must be created here whenever that flag is true.
        if(enableSiteminderFallback) {
            fakeSMinderSession = FakeSMinderSession.getInstance();
        }

        // Initialize Siteminder
        serverDef = new ServerDef[PSNUM];
        // Every policy server gets identical ports, pool sizes and timeout; only the address
        // differs.
        for (int i = 0; i < PSNUM; i++) {
            serverDef[i] = new ServerDef();
        }
        for (int i = 0; i < PSNUM; i++) {
            serverDef[i].serverIpAddress = HOST[i] ;
            serverDef[i].connectionMin = CONNECTION_MIN ;
            serverDef[i].connectionMax = CONNECTION_MAX ;
            serverDef[i].connectionStep = CONNECTION_STEP ;
            serverDef[i].timeout = TIMEOUT ;
            serverDef[i].authorizationPort = AUTHORIZATION_PORT ;
            serverDef[i].authenticationPort = AUTHENTICATION_PORT ;
            serverDef[i].accountingPort = ACCOUNTING_PORT ;
        }
        // The first ServerDef goes into the InitDef constructor and the rest are added after it,
        // keeping the config order 1..PSNUM.
        initDef = new InitDef(AGENT_ID, AGENT_SECRET, false, serverDef[0]);
        for (int i = 1; i < PSNUM; i++) {
            initDef.addServerDef(serverDef[i]);
        }


        if(rvListeningEnabled) {

            try {
                // Subscriber failures are only logged, so the agent still connects without the
                // listener. The callback is also given the timeout extension and a caching flag
                // that follows the fallback setting.
                subscriber = GFIRVFactory.createSubscriber(rvAppId,new Properties());
                subscriber.addSubject(rvListeningSubject, SMinderRvMsgCallbackImpl.getInstance());
                SMinderRvMsgCallbackImpl.getInstance().setTimeoutExtension(TIMEOUT_EXTENSION);
                SMinderRvMsgCallbackImpl.getInstance().setEnableSiteminderCaching(enableSiteminderFallback);
            } catch(GFIRVConnectionException e) {
                cat.error(e.getMessage(),e.fillInStackTrace());
            }
        }


        // isInitialized records the outcome of connect(), so a failed connection leaves it false.
        isInitialized = connect();
        return isInitialized;
    }

    /**
     * Initializes the shared AgentAPI, then queries the login resource. Both YES and NO from
     * isProtected count as success, and the call completes realmDef for later logins. Any other
     * result, or any Throwable, gives false.
     */
    private static boolean connect() {
        try {

            // Initialize Session Definition object
            agentApi = new AgentAPI();
            int result = 0;
            if (siteminderSingleThreaded) {
                synchronized (smLock) {
                    result = agentApi.init(initDef);
                }
            } else {
                result = agentApi.init(initDef);
            }
            cat.debug(new StringBuffer().append(">>>>>| IN connect(), AgentApi.init()  returned ==> ").append(decodeResult(result)).toString());
            if (result != AgentAPI.SUCCESS) {
                cat.fatal("Could not initialize AgentApi !!!!!");
                return false;
            } else {
                loginResourceDef = new ResourceContextDef("", "", LOGIN_RESOURCE, "GET");
                rootResourceDef = new ResourceContextDef("", "", ROOT_RESOURCE, "GET");
                realmDef = new RealmDef();
                InetAddress clientAddress = InetAddress.getLocalHost();
                clientAddressString = clientAddress.getHostAddress();
                clientAddressString = new StringBuffer().append("*").append(clientAddressString).toString();
                if (siteminderSingleThreaded) {
                    synchronized (smLock) {
                        result = agentApi.isProtected(clientAddressString, loginResourceDef, realmDef);
                    }
                } else {
                    result = agentApi.isProtected(clientAddressString, loginResourceDef, realmDef);
                }
                cat.debug(new StringBuffer().append(">>>>>| IN connect(), AgentApi.isProtected(").append(LOGIN_RESOURCE).append(")").append(" returned ==> ").append(decodeResult(result)).toString());
                if (result != AgentAPI.YES && result != AgentAPI.NO) {
                    cat.fatal("Call to AgentApi.isProtected() failed !!!!!");
                    return false;
                }
                cat.debug(new StringBuffer().append("realm name is: ").append(realmDef.name).append(" realm oid is: ").append(realmDef.oid).toString());
            }
        } catch (Throwable t) {
            cat.fatal(new StringBuffer().append("SMinderSession.connect() failed !!!!!\nException is:").append(t.toString()).append("\n").append(t.getMessage()).toString());
            return false;
        }
        return true;    // Connect Success
    }

    /*---- Methods to implement Security Subsystem Session ----*/
    public void login(String id, String password) throws SecSystemException {
        cat.debug(new StringBuffer().append("mSession.login:").append(id).toString());
        // A null id fails before any state changes. Otherwise mId is stored first and is not
        // cleared if the login later fails.
        if (id == null){
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        mId = id;
        // the realm identity signs on without a password (BasicRealmImpl.login)
        if("OpenFXRealm".equals(id) && password == null) {
            mPrincipal = new SMinderPrincipal(id, null);
            return;
        }
        // Choosing fallback: with listening enabled, the callback's caching and
        // cached-authentication pass-through flags decide, and isSiteminderDown is ignored.
        // Without listening, fallback applies only after getExceptionAndWarning has marked
        // SiteMinder down.
        if(rvListeningEnabled) {
            if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching() &&
                SMinderRvMsgCallbackImpl.getInstance().isCachedAuthenticationPassThroughEnabled()) {
                if(fakeSMinderSession == null) {
                    fakeSMinderSession = FakeSMinderSession.getInstance();
                }

                // The fake session answers from logins cached earlier; adoptFallbackTicket turns a
                // null answer into AuthenticationFailed.
                adoptFallbackTicket(fakeSMinderSession.login(id, password));
                return;
            }
        } else {
            if(enableSiteminderFallback && isSiteminderDown ) {
                adoptFallbackTicket(fakeSMinderSession.login(id, password));
                return;
            }
        }

        // The agent fills sd with the session id, spec, reason and timing fields that tickets and
        // validateSession use later.
        UserCredentials uc = new UserCredentials(id, password);
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        int result = 0;
        if (siteminderSingleThreaded) {
            synchronized (smLock) {
                result = agentApi.login(clientAddressString, loginResourceDef, realmDef, uc, sd, al);
            }
        } else {
            result = agentApi.login(clientAddressString, loginResourceDef, realmDef, uc, sd, al);
        }
        cat.debug(new StringBuffer().append(">>>>>| IN login(), AgentApi.login(").append(id).append(") ").append(" returned ==> ").append(decodeResult(result)).toString());
        cat.debug(new StringBuffer().append("session id is: ").append(sd.id).toString());
        cat.debug(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
        cat.debug(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
        SecSvcWarning warning = null;
        try {
            // getExceptionAndWarning throws for every non-YES result, so a wrong password, a
            // challenge and an agent failure all land in the catch. A YES with a warning reason
            // returns the warning, which is published but does not stop the login.
            warning = getExceptionAndWarning(result, sd);
            if (warning != null) {
                SecurityServiceFactory.setAuthenticationResults(new SecurityServiceFactory.AuthenticationResults(warning, null));
            }
            // Credentials are cached only after the agent accepted them, so this path feeds the
            // fake session nothing but accepted logins.
            if(rvListeningEnabled) {
                if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching()) {
                    if(fakeSMinderSession == null) {
                        fakeSMinderSession = FakeSMinderSession.getInstance();
                    }

                    fakeSMinderSession.cacheLogin(id, password);
                }
            } else {
                if(enableSiteminderFallback) {
                    fakeSMinderSession.cacheLogin(id, password);
                }
            }
        } catch (SecSvcException exc) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("login() : Call to AgentApi.login(").append(id).append(") failed.").toString(), exc);
            // The specific failure is published before the state is cleared and the generic
            // AuthenticationFailed is thrown; callers read the reason from
            // SecurityServiceFactory's results.
            SecurityServiceFactory.setAuthenticationResults(new SecurityServiceFactory.AuthenticationResults(null,exc));
            mSessionDef = null;
            mTicket = null;
            mPrincipal = null;
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        if (warning != null) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("login() : Call to AgentApi.login(").append(id).append(") returned warning.").toString());
        }
        //Ticket
        SMinderTicket ticket = SMinderTicket.create(sd);
        mSessionDef = sd;
        mTicket = ticket;
        // Principal
        mPrincipal = new SMinderPrincipal(id, null);
    }

    /**
     * Adopts a ticket issued by the fake session as this session's login. It reads mId, so callers
     * must set mId first, as login does.
     */
    private void adoptFallbackTicket(SMinderTicket ticket) throws SecSystemException {
        if (ticket == null) {
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        mSessionDef = ticket.getSessionDef();
        mTicket = ticket;
        mPrincipal = new SMinderPrincipal(mId, null);
    }

    /*
     * Description: Builds the required structures (e.g. a Principal etc) to establish the session.
     * Input:
     *    Id - a string containing the userid
     *    Ticket - credential for the user
     */
    public void login(String id, SecSystemCredential ticket) throws SecSystemException {
        // Logs a user on from an earlier ticket, without calling the agent. mTicket is cleared
        // before the checks, so a rejected ticket leaves the session without a ticket while
        // mSessionDef and mPrincipal keep their earlier values.
        if ((id == null) || (ticket == null)) {
            cat.info("id or ticket null");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        mId = id;
        cat.debug(new StringBuffer().append("Id:").append(id).append(", ticket:").append(ticket).toString());
        mTicket = null;
        if (!ticket.isValid()) {
            cat.info("Ticket is not valid");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        // Expiry gets its own RefreshTicket code, distinct from AuthenticationFailed for an
        // invalid ticket.
        if (ticket.hasExpired()) {
            cat.info("Ticket has expired");
            throw new SecSystemException(SecSystemException.RefreshTicket);
        }
        // The credential must be an SMinderTicket; any other implementation makes this cast throw
        // ClassCastException.
        mTicket = (SMinderTicket)ticket;
        mSessionDef = mTicket.getSessionDef();
        // Principal
        mPrincipal = new SMinderPrincipal(mId, null);
        return;
    }

    /**
     * Checks another user's ticket within a logged-on session. Success is signalled by returning
     * without an exception; no field of this session changes.
     */
    public void authenticate(String id, SecSystemCredential ticket) throws SecSystemException {
        if(!isLoggedIn()) {
            cat.info("SMinderSession.authenticate(): Not logged on");
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }
        if ((id == null) || (ticket == null)) {
            cat.info("id or ticket null");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        cat.debug(new StringBuffer().append("Id:").append(id).append(", ticket:").append(ticket).toString());
        if (!ticket.isValid()) {
            cat.info("Ticket is not valid");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        if (ticket.hasExpired()) {
            cat.info("Ticket has expired");
            throw new SecSystemException(SecSystemException.RefreshTicket);
        }
        SMinderPrincipal principal = new SMinderPrincipal(id, null);
    }

    /**
     * Verifies another user's password inside a logged-on session and returns that user's ticket,
     * leaving this session's fields untouched. Unlike login, it does not throw when the agent
     * rejects the password: the failure is published to SecurityServiceFactory and null is
     * returned.
     */
    public SecSystemCredential authenticateWithPassword(String id, String password) throws SecSystemException {

        if(!isLoggedIn()) {
            cat.info("SMinderSession.authenticateWithPassword(): user Not logged on");
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }

        if ((id == null)) {
            cat.info("id null");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        if(rvListeningEnabled) {
            if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching() &&
                SMinderRvMsgCallbackImpl.getInstance().isCachedAuthenticationPassThroughEnabled()) {

                if(fakeSMinderSession == null) {
                    fakeSMinderSession = FakeSMinderSession.getInstance();
                }
                return fakeSMinderSession.login(id, password);
            }
        } else {
            if(enableSiteminderFallback && isSiteminderDown ) {
                return fakeSMinderSession.login(id, password);
            }
        }

        UserCredentials uc = new UserCredentials(id, password);
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        RealmDef rd = new RealmDef();
        int result = 0;
        if (siteminderSingleThreaded) {
            synchronized (smLock) {
                result = agentApi.login(clientAddressString, loginResourceDef, realmDef, uc, sd, al);
            }
        } else {
            result = agentApi.login(clientAddressString, loginResourceDef, realmDef, uc, sd, al);
        }
        cat.debug(new StringBuffer().append(">>>>>| IN authenticateWithPassword(), AgentApi.login(").append(id).append(") ").append(" returned ==> ").append(decodeResult(result)).toString());
        cat.debug(new StringBuffer().append("session id is: ").append(sd.id).toString());
        cat.debug(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
        cat.debug(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
        SecSvcWarning warning = null;
        SMinderTicket ticket = null;
        try {
            warning = getExceptionAndWarning(result, sd);
            // The ticket is created only after getExceptionAndWarning returns, so any rejected or
            // failed call leaves it null, and null is returned.
            ticket = SMinderTicket.create(sd);
            if (warning != null) {
                SecurityServiceFactory.setAuthenticationResults(new SecurityServiceFactory.AuthenticationResults(warning, null));
            }
            if(rvListeningEnabled) {
                if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching()){
                    if(fakeSMinderSession == null) {
                        fakeSMinderSession = FakeSMinderSession.getInstance();
                    }

                    fakeSMinderSession.cacheLogin(id, password);
                }
            } else {
                if(enableSiteminderFallback) {
                    fakeSMinderSession.cacheLogin(id, password);
                }
            }
        } catch (SecSvcException exc) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("User authenticateWithPassword() : Call to AgentApi.login(").append(id).append(") failed.").toString());
            SecurityServiceFactory.setAuthenticationResults(new SecurityServiceFactory.AuthenticationResults(null,exc));
        }
        if (warning != null) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("authenticateWithPassword() : Call to AgentApi.login(").append(id).append(") returned warning.").toString());
        }
        return ticket;
    }

    /**
     * Logged in means the agent or the fallback supplied a session definition, or the realm
     * identity signed on without one.
     */
    public boolean isLoggedIn() {
        return ((mSessionDef != null) || "OpenFXRealm".equals(mId));
    }

    /**
     * Clears the ticket, session definition and id, so isLoggedIn turns false; no agent call is
     * made. mPrincipal is kept, but getPrincipal cannot reach it until the next login because it
     * checks isLoggedIn first.
     */
    public void logout() {
        // Perform logout
        mTicket = null;
        mSessionDef = null;
        mId = null;
        return;
    }

    public SecSystemCredential getTicket() {
        return mTicket;
    }

    /**
     * Returns the stored principal when the ids match and a fresh principal for the requested id
     * otherwise. NotFound arises only when isLoggedIn is true but mPrincipal is null, e.g. after a
     * failed password login for the realm id.
     */
    public SecSystemPrincipal getPrincipal(String id) throws SecSystemException {
        // Check if authenticated
        if (!isLoggedIn()) {
            cat.info("SMinderSession.getPrincipal(): Not logged on");
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }

        if (mPrincipal == null) {
            cat.info(new StringBuffer().append("Principal for ").append(id).append(" not found").toString());
            throw new SecSystemException(SecSystemException.NotFound);
        }
        if(mPrincipal.getId().equals(id)) {
            return mPrincipal;
        } else {
            return new SMinderPrincipal(id, null); // should be the real one.
        }
    }


    /**
     * Description: Returns an authorization object, which will be used by the principal
     *      to perform operations on the security subsystem.
     * Input: the authorization name
     * Return Values:
     *      SecSystemAuthorization authorization object
     * Exceptions:
     *      SecSystemException
     */
    public SecSystemAuthorization getAuthorization(String name) throws SecSystemException{

       cat.debug(new StringBuffer().append("Name in mSession.getAuthorization =").append(name).toString());
         if (!isLoggedIn()) {
             cat.info("SMinderSession.getAuthorization(): Not logged on");
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }
        // Each call returns a new SMinderAuthorization bound to this session; nothing is cached.
        return new SMinderAuthorization(name, this);
    }

    /*---- Methods used by SMinderTicket ----*/
    static boolean validateSession(SessionDef sd) {
        if(rvListeningEnabled) {
            // With credential pass-through on, any session is accepted without contacting the
            // agent or checking its timing.
            if(SMinderRvMsgCallbackImpl.getInstance().isCredentialAuthenticationPassThroughEnabled()) {
                cat.debug("in validateSession(): Allowing users with a credential a Passthrough");
                return true;
            }

            if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching()
                && SMinderRvMsgCallbackImpl.getInstance().isCachedAuthenticationPassThroughEnabled()) {

                if(fakeSMinderSession == null) {
                    fakeSMinderSession = FakeSMinderSession.getInstance();
                }
                // Fallback validation wraps sd in a new ticket and lets the fake session decide
                // from its cache.
                return fakeSMinderSession.validateSession(SMinderTicket.create(sd));
            }
        } else {
            if(enableSiteminderFallback && isSiteminderDown) {
                return fakeSMinderSession.validateSession(SMinderTicket.create(sd));
            }
        }

        int result = 0;
        if (siteminderSingleThreaded) {
            synchronized (smLock) {
                // No password is sent: the call carries the existing sd with the shared empty
                // credentials. Its result and sd's reason decide validity below, and the timing
                // fields checked afterwards are read from sd after the call.
                result = agentApi.login(clientAddressString, loginResourceDef, realmDef, dummyUserCredentials, sd, dummyAttributeList);
            }
        } else {
            result = agentApi.login(clientAddressString, loginResourceDef, realmDef, dummyUserCredentials, sd, dummyAttributeList);
        }
        cat.debug(new StringBuffer().append(">>>>>| IN validateSession(), agentApi.login(").append(sd.id +  ") ").append(" returned ==> ").append(decodeResult(result)).toString());
        SecSvcWarning warning = null;
        SecurityServiceFactory.AuthenticationResults authResults = null;
        try {
            // A failure publishes the exception and returns false before any timing check. A
            // warning is published and kept in authResults, so an expiry below can add its
            // exception to the same result.
            warning = getExceptionAndWarning(result, sd);
            if (warning != null) {
                authResults = new SecurityServiceFactory.AuthenticationResults(warning, null);
                SecurityServiceFactory.setAuthenticationResults(authResults);
            }
        } catch (SecSvcException exc) {

            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("validateSession() : Call to AgentApi.login(").append(sd.id).append(", ").append(sd.spec).append(") failed.").toString(), exc); 
            authResults = new SecurityServiceFactory.AuthenticationResults(null, exc);
            SecurityServiceFactory.setAuthenticationResults(authResults);

            return false;
        }
        if (warning != null) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("validateSession() : Call to AgentApi.login(").append(sd.id).append(", ").append(sd.spec).append(") returned warning.").toString());
       }

        boolean notTimedOut = true;
            // the session has timed out once its idle time exceeds the idle timeout plus the extension
            if(rvListeningEnabled) {
                cat.debug(new StringBuffer().append(">>>>>>>>>IN validateSession() Current Server Time:").append(sd.currentServerTime).append(" Last time Server saw Session:").append(sd.sessionLastTime).append(" Session Idle Timeout:").append(sd.idleTimeout).append(" Timeout Extension:").append(SMinderRvMsgCallbackImpl.getInstance().getTimeoutExtension()).toString());
                // Idle expiry example: with currentServerTime 1000, sessionLastTime 600,
                // idleTimeout 300 and extension 60, the idle time 400 exceeds 360, so the session
                // is timed out; an idle time of exactly 360 still passes. The listening branch
                // takes the extension from the callback, the other branch from TIMEOUT_EXTENSION.
                if((sd.currentServerTime - sd.sessionLastTime) > (sd.idleTimeout + SMinderRvMsgCallbackImpl.getInstance().getTimeoutExtension())) {
                    notTimedOut = false;
                    cat.debug(">>>>>>>>>IN validateSession(): Session has expired");

                    // An existing warning result keeps its warning and gains the ExpiredSession
                    // exception; otherwise a result carrying only the expiry is published.
                    if(authResults != null) {
                        authResults.exception = new ExpiredSession("Your Session has Expired");
                        SecurityServiceFactory.setAuthenticationResults(authResults);
                    } else {
                        authResults = new SecurityServiceFactory.AuthenticationResults(null, new ExpiredSession("Your Session has Expired"));
                        SecurityServiceFactory.setAuthenticationResults(authResults);
                    }
                }
            } else {
                cat.debug(new StringBuffer().append(">>>>>>>>>IN validateSession() Current Server Time:").append(sd.currentServerTime).append(" Last time Server saw Session:").append(sd.sessionLastTime).append(" Session Idle Timeout:").append(sd.idleTimeout).append(" Timeout Extension:").append(TIMEOUT_EXTENSION).toString());
                if((sd.currentServerTime - sd.sessionLastTime) > (sd.idleTimeout + TIMEOUT_EXTENSION)) {
                    notTimedOut = false;
                    cat.debug(">>>>>>>>>IN validateSession(): Session has expired");

                    if(authResults != null) {
                        authResults.exception = new ExpiredSession("Your Session has Expired");
                        SecurityServiceFactory.setAuthenticationResults(authResults);
                    } else {
                        authResults = new SecurityServiceFactory.AuthenticationResults(null, new ExpiredSession("Your Session has Expired"));
                        SecurityServiceFactory.setAuthenticationResults(authResults);
                    }
                }
            }

        // return true if authenticated; otherwise, we have SecurityServiceFactory.AuthenticationResults info
        return notTimedOut;


    }


    /**
     * Decides whether the session in sd may perform the action on the resource. The pair maps to a
     * path under ROOT_RESOURCE, which must be protected and then authorized by the agent. Every
     * return publishes an AuthorizationResults through SecurityServiceFactory, except the two
     * fallback returns.
     */
    boolean authorize(SessionDef sd, String resource, String action) {
        // Null and empty strings are rejected alike, before any fallback or agent call.
        if ((resource == null) || (action == null) || ("".equals(resource)) || ("".equals(action))) {
            cat.info("authorize(): resource or action null");
            SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(SMinderTicket.create(sd), false, null));
            return false;
        }

        SMinderTicket ticket = SMinderTicket.create(sd);
        // In listening mode this uses the callback's authorization pass-through flag, not the
        // authentication flag used by login and validateSession.
        if(rvListeningEnabled) {
            if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching()
                && SMinderRvMsgCallbackImpl.getInstance().isCachedAuthorizationPassThroughEnabled()) {

                if(fakeSMinderSession == null) {
                    fakeSMinderSession = FakeSMinderSession.getInstance();
                }
                return fakeSMinderSession.authorize(ticket, resource, action);
            }
        } else {
            if(enableSiteminderFallback && isSiteminderDown) {
                return fakeSMinderSession.authorize(ticket, resource, action);
            }
        }

        // Check Global Protection
        ResourceContextDef rcd = new ResourceContextDef("", "", new StringBuffer().append(SMinderSession.ROOT_RESOURCE).append("/").append(resource).append("/").append(action).toString(), "GET");
        // The path built just above is ROOT_RESOURCE/resource/action. With the default root,
        // resource reports and action read, it is /gfidti_resources/reports/read.
        int result = 0;
        if (siteminderSingleThreaded) {
            synchronized (smLock) {
                result = agentApi.isProtected(clientAddressString, rcd, realmDef);
            }
        } else {
            result = agentApi.isProtected(clientAddressString, rcd, realmDef);
        }
        cat.debug(new StringBuffer().append(">>>>>| in authorize(), AgentApi.isProtected(").append(sd.id).append(", ").append(resource).append(", ").append(action).append(")\n").append(" returned ==> ").append(decodeResult(result)).toString());
        // Results other than YES and NO deny access without passing through
        // getExceptionAndWarning, so they do not count toward fallback.
        if (result != AgentAPI.YES && result != AgentAPI.NO) {
            cat.fatal("Call to Siteminder AgentApi.isProtected() failed.");
            SMinderTicket tkt = SMinderTicket.create(sd);
            if (tkt.isValid()) {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, null));
            } else {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, new ExpiredSession("Your session has expired")));
            }

            return false;
        }
        // A NO from isProtected also denies access, so only a YES goes on to the authorize call.
        if (result == AgentAPI.NO) {
            SMinderTicket tkt = SMinderTicket.create(sd);
            // When the ticket is no longer valid, the denial also carries ExpiredSession.
            if (tkt.isValid()) {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, null));
            } else {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, new ExpiredSession("Your session has expired")));
            }
            return false;
        }
        cat.debug(new StringBuffer().append("session id is: ").append(sd.id).toString());
        cat.debug(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
        cat.debug(new StringBuffer().append("session reason is: ").append(sd.reason).toString());

        // Every authorize call sends the same fixed transaction id, an empty client address and
        // the shared empty attribute list.
        String transactionID = "TranCode1";
        if (siteminderSingleThreaded) {
            synchronized (smLock) {
                result = agentApi.authorize("", transactionID, rcd, realmDef, sd, dummyAttributeList);
            }
        } else {
            result = agentApi.authorize("", transactionID, rcd, realmDef, sd, dummyAttributeList);
        }
        cat.debug(new StringBuffer().append(">>>>>| in authorize(), AgentApi.authorize(").append(sd.id).append(", ").append(resource).append(", ").append(action).append(")\n").append(" returned ==> ").append(decodeResult(result)).toString());
        if (result == AgentAPI.NO) {
            SMinderTicket tkt = SMinderTicket.create(sd);
            if (tkt.isValid()) {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, null));
            } else {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, new ExpiredSession("Your session has expired")));
            }
            return false;
        }
        // A YES is cached for fallback before the ticket is checked, and it still becomes a denial
        // with ExpiredSession if the ticket is no longer valid. This path and the NO path skip
        // getExceptionAndWarning, so authorize can add to the failure count but never resets it.
        if (result == AgentAPI.YES) {
            // cache this authorization
            if(rvListeningEnabled) {
                if(SMinderRvMsgCallbackImpl.getInstance().isEnableSiteminderCaching()) {
                        if(fakeSMinderSession == null) {
                            fakeSMinderSession = FakeSMinderSession.getInstance();
                        }

                        fakeSMinderSession.cacheAuthorization(ticket, resource, action);
                }
            } else {
                if(enableSiteminderFallback) {
                    fakeSMinderSession.cacheAuthorization(ticket, resource, action);
                }
            }

            SMinderTicket tkt = SMinderTicket.create(sd);
            if (tkt.isValid()) {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, true, null));
            } else {
                SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, new ExpiredSession("Your session has expired")));
                return false;
            }
            return true;
        }
        // Every result reaching here is neither YES nor NO, and getExceptionAndWarning throws for
        // all such results, so the catch publishes the failure and returns false. With reason 0,
        // FAILURE, TIMEOUT, NOCONNECTION and unknown codes also count toward fallback.
        SecSvcWarning warning = null;
        try {
            warning = getExceptionAndWarning(result, sd);
            if (warning != null) {
                SecurityServiceFactory.setAuthenticationResults(new SecurityServiceFactory.AuthenticationResults(warning, null));
            }
        } catch (SecSvcException exc) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("authorize() : Call to AgentApi.authorize(").append(sd.id).append(", ").append(resource).append(", ").append(action).append(") failed.").toString(), exc);
            SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(SMinderTicket.create(sd), false,exc));

            return false;
        }
        if (warning != null) {
            cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
            cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
            cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
            cat.warn(new StringBuffer().append("authorize() : Call to AgentApi.authorize(").append(sd.id).append(", ").append(resource).append(", ").append(action).append(") returned warning.").toString());
        }
        SMinderTicket tkt = SMinderTicket.create(sd);

        if (tkt.isValid()) {
            SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, null));
        } else {
            SecurityServiceFactory.setAuthorizationResults(new SecurityServiceFactory.AuthorizationResults(tkt, false, new ExpiredSession("Your session has expired")));
        }
        return false;
    }

    /**
     * public static String to decode the result code
     * ===> Debugging purposes only
     */
    public static String decodeResult(int res) {
        // Names a result code for log messages; any code outside the six cases gives UNKNOWN.
        switch (res)
        {
            case AgentAPI.YES:
                return "YES";
            case AgentAPI.NO:
                return "NO";
            case AgentAPI.SUCCESS:
                return "SUCCESS";
            case AgentAPI.FAILURE:
                return "FAILURE";
            case AgentAPI.TIMEOUT:
                return "TIMEOUT";
            case AgentAPI.NOCONNECTION:
                return "NOCONNECTION";
       }
       return "UNKNOWN";
    }
    /**
      * Maps a SiteMinder reason code to its configured message.
      */
    private static String decodeReason(int res) {
        // Out-of-range codes get a fixed message instead of an index error. This includes every
        // code while the table is empty; e.g. with 6 entries, reason 7.
        if ((res < 0) || (res >= smExceptions.length)) {
            return "SiteMinder returned unexpected reason code !!!";
        }
        return smExceptions[res].msg;
    }
    /**
     * Turns a SiteMinder result and session reason into a warning, or throws the matching exception.
     */
    private static SecSvcWarning getExceptionAndWarning(int result, SessionDef sd) throws SecSvcException {
        // Maps a result and sd.reason to a warning, a null or a thrown exception. A non-YES result
        // always throws: a nonzero reason throws the configured exception, and reason 0 throws by
        // result code, where only agent failures count toward fallback and notify the beacon. A
        // YES resets the count and returns the configured warning for a nonzero reason, or null
        // for 0.
        try {
            SecSvcWarning retVal = null;

            if (result != AgentAPI.YES) {
                cat.info(new StringBuffer().append("session id is: ").append(sd.id).toString());
                cat.info(new StringBuffer().append("session spec is: \n").append(sd.spec).toString());
                cat.info(new StringBuffer().append("session reason is: ").append(decodeReason(sd.reason)).toString());
                // A nonzero reason outranks the result code and never counts as an agent failure.
                // A reason with no exception class makes translateReason return null, which leads
                // to the generic exception.
                if (sd.reason != 0) {
                    Object obj = translateReason(sd.reason);
                    if (obj instanceof SecSvcException) {
                        throw (SecSvcException)obj;
                    } else {
                        throw new SecSvcException("PROGRAMMING ERROR"); // paranoia
                    }
                } else {
                    switch (result) {
                        case AgentAPI.FAILURE:
                            numSiteminderFailures++;
                            notifyBeacon(
                                    new GFISystemException(result, "Siteminder call failed !!!", 2, true));
                            throw new SecSvcException("Siteminder call failed !!!");
                        case AgentAPI.TIMEOUT:
                            numSiteminderFailures++;
                            notifyBeacon(
                                    new GFISystemException(result, "Siteminder call timed out !!!", 2, true));
                            throw new SecSvcException("Siteminder call timed out !!!");
                        case AgentAPI.NOCONNECTION:
                            numSiteminderFailures++;
                            notifyBeacon(
                                    new GFISystemException(result, "Siteminder connection is invalid !!!", 2, true));
                            throw new SecSvcException("Siteminder connection is invalid !!!");
                        case AgentAPI.NO:
                        	throw new AuthenticationFailed("Please check your Username/Password and try again");
                        case AgentAPI.CHALLENGE:
                        	throw new SecSvcException("Siteminder challenged !!!");
                        default:
                            numSiteminderFailures++;
                            notifyBeacon(
                                    new GFISystemException(result, new StringBuffer().append("UNKNOWN error code returned from Siteminder: ").append(result).toString(), 2, true));
                            throw new SecSvcException("UNKNOWN error code returned from Siteminder !!!");
                    }
                }
            } else {
                numSiteminderFailures = 0; // a successful call: only failures in a row count
                if (sd.reason != 0) {
                    Object obj = translateReason(sd.reason);
                    // On a YES, a configured warning type is returned, any other configured type
                    // is thrown, and a reason with no class name gives the generic exception.
                    if (obj == null) {
                        throw new SecSvcException("PROGRAMMING ERROR"); // paranoia
                    } else if (obj instanceof SecSvcWarning) {
                        retVal = (SecSvcWarning)obj;
                    } else {
                        throw (SecSvcException)obj;
                    }
                }
            }
            return retVal;
        } finally {
            // The threshold check runs in finally, so it follows both returns and throws. With a
            // limit of 3, three agent failures in a row bring the count to 3, which resets it to 0
            // and, with fallback enabled, raises isSiteminderDown; a YES in between resets the
            // count.
            if(numSiteminderFailures >= numOfAllowableSiteminderFailures) {
                numSiteminderFailures = 0;
                if(enableSiteminderFallback) {
                    isSiteminderDown = true;
                    cat.info("ATTENTION ATTENTION ATTENTION ...");
                    cat.info("Activating Siteminder Fallback Mechanism ...");
                }
            }
        }
    }
    /**
     * Tells the beacon of a SiteMinder failure. getDtiBeacon starts the beacon when there is none,
     * and answers null when it failed to start.
     */
    private static void notifyBeacon(GFISystemException exc) {
        ZallaRexBeacon beacon = DTIBeaconThread.getDtiBeacon();
        if (beacon != null)
            beacon.notifyException(exc);
    }
    /**
     * Builds, without throwing, the object configured for a reason code. It returns an exception
     * for an out-of-range code, null when no class is named, otherwise an instance of the named
     * class, or a SecSvcException with the message of whatever failed during creation. Callers
     * decide whether to throw or return it.
     */
    private static Object translateReason(int res) {
        if ((res < 0) || (res >= smExceptions.length)) {
            return new SecSvcException("SiteMinder returned unexpected reason code !!!");
        }
        if (smExceptions[res].excClassName == null) {
            return null;
        }

        try {
            Class c = Class.forName(smExceptions[res].excClassName);
            Constructor constructor = null;
            Object [] params = null;
            if (constructor == null) {
                // When a user message is configured, the class's single-String constructor is
                // used, with the URL appended when one exists. For example, message Password
                // expired and URL u give Password expired, a newline, Please use the following
                // URL, a newline, then u. If no such constructor exists, the lookup error is
                // swallowed and the no-argument constructor is used below.
                if (smExceptions[res].userMsg != null && smExceptions[res].userMsg.length() > 0) {
                 // Prefer a constructor taking the user message
                    try {
                        Class [] paramTypes = { String.class };
                        constructor = c.getConstructor(paramTypes);
                        params = new Object[1];
                        String excMsg = smExceptions[res].userMsg;
                        if (smExceptions[res].url != null && smExceptions[res].url.length() > 0) {
                            excMsg = new StringBuffer().append(excMsg).append("\nPlease use the following URL\n").append(smExceptions[res].url).toString();
                        }
                        params[0] = excMsg;
                    } catch (Throwable t) {
                    // We can continue !!!!!
                    }
                }
            }
            Object obj = null;
            if (constructor == null) {
                // Without a usable String constructor, the class needs an accessible no-argument
                // constructor; otherwise the catch below returns a SecSvcException.
                obj = c.newInstance();
            } else {
                obj = constructor.newInstance(params);
            }
            cat.debug(new StringBuffer().append("RETURNING SM Exception --- ").append(obj).toString());
            return obj;
        } catch (Throwable t) {
            cat.error("ERROR while trying to create Siteminder exception smExceptions[res].excClassName.", t);
            return new SecSvcException(t.getMessage());
        }
    }
   
    /**
    *
    * Innner class that describes the exceptions that Siteminder API calls return.
    *
    */
    static class SMExcInfo {
        /**
         * One row of the reason table, built from SM_reason.<i> keys. reason is both the code and
         * the row's index, msg feeds log text through decodeReason, and userMsg, excClassName and
         * url drive translateReason.
         */
        public SMExcInfo(int reason, String msg, String userMsg, String excClassName, String url) {
            this.reason = reason;
            this.msg = msg;
            this.userMsg = userMsg;
            this.excClassName = excClassName;
            this.url = url;
        }
        /**
         * The constructor always overwrites these defaults, so a missing config key leaves null
         * rather than None.
         */
        public int reason = 0;
        public String msg = "None";
        public String userMsg = "None";
        public String excClassName = null;
        public String url = null;
    }
}
