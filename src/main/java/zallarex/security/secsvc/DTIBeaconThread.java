/*
 * Waits for the local WebLogic server to answer a ping, then marks a monitoring beacon active. run
 * keeps starting the weblogic.Admin PING command and reads its standard output to decide whether
 * the server replied or whether another command form must be tried. Once a reply is seen, it calls
 * getDtiBeacon, which builds the shared beacon from Config settings or built-in defaults, starts
 * it and keeps it in a static field for later calls.
 */
package zallarex.security.secsvc;

import zallarex.beacon.ZallaRexBeacon;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.util.Config;
import zallarex.util.GFIStringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Thread class to call the DTI Beacon API.
 */
public class DTIBeaconThread implements Runnable {
    
    static Category cat=Category.getInstance(DTIBeaconThread.class.getName());
    static {
        // Adds log4j's basic configuration at WARN only when no appender is attached to the root
        // category yet.
        Category root = Category.getRoot();
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Category.getRoot().setPriority(Priority.WARN);
        }
    }  
    
    /**
     * Shared by all callers. It stays null while construction keeps failing, so a later call tries
     * again.
     */
    private static ZallaRexBeacon dtiBeacon=null;
    /**
     * Cached after the first Config creation that succeeds; a failed creation leaves it null, and
     * the next call that has no beacon yet tries again.
     */
    private static Config config=null;
    
    /** Pings the WebLogic server until it answers, then notifies the DTI beacon that it is active. */
    public void run() {
        boolean weblogicStarted = false;
        boolean firstTime = true;
        String host=null;
        String port=null;
        String fullCommand=null;
        while (!weblogicStarted) {
            try {
                cat.debug("run():Looping");
                // Host, port and the first command form are worked out once; later passes reuse
                // them, although the output checks below may replace fullCommand.
                if (firstTime) {
                    cat.debug("run():First time in the loop");
                    host = (InetAddress.getLocalHost()).getHostName();
                    cat.debug("run():host="+host);
                    port = (System.getProperty("weblogic.system.listenPort"));
                    // Falls back to weblogic.ListenPort when weblogic.system.listenPort is not
                    // set.
                    if (port == null) {
                        port = (System.getProperty("weblogic.ListenPort"));
                    }
                    fullCommand = "java weblogic.Admin t3://"+host+":"+port+" PING 1 1";
                    firstTime=false;
                }
                cat.debug("run():port="+port);
                String s = null;
                cat.debug("run():Try to run weblogic.Admin PING command");
                // Each pass of the outer loop starts a new process. The loop ends only after a
                // reply line is seen, so while the server does not answer it keeps running.
                Process p = Runtime.getRuntime().exec(fullCommand);
                
                BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(p.getInputStream()));
                
                BufferedReader stdError = new BufferedReader(new
                InputStreamReader(p.getErrorStream()));
                
                while ((s = stdInput.readLine()) != null) {
                    // A line containing "RTT = " is taken as a ping reply, meaning the server is
                    // up.
                    if (s.indexOf("RTT = ")!=-1) {
                        weblogicStarted=true;
                        cat.debug("run():Found \"RTT = \" string");
                        stdInput.close();
                        stdError.close();
                        break;
                    }
                    // A usage message means this argument style was not accepted, so the next pass
                    // retries with the -url form.
                    if (s.indexOf("Usage: weblogic.Admin")!=-1) {
                        cat.debug("Not the right way to call the PING so try another way (-url) option");
                        fullCommand = "java weblogic.Admin -url t3://"+host+":"+port+" PING 1 1";
                        stdInput.close();
                        stdError.close();
                        break;
                    }
                    // This banner leads to a third form that adds credentials taken from the
                    // dtibeacon.start.parameter1 and dtibeacon.start.parameter2 system properties.
                    if (s.indexOf("weblogic.Admin is a command-line utility")!=-1) {
                        cat.debug("Not the right way to call the PING so try another way (-url and -username and -password) option");
                        fullCommand = "java weblogic.Admin -url t3://"+host+":"+port+" -username "+System.getProperty("dtibeacon.start.parameter1")+" -password "+System.getProperty("dtibeacon.start.parameter2")+" PING 1 1";
                        stdInput.close();
                        stdError.close();
                        break;
                    }
                }
                stdInput.close();
                stdError.close();
                // The breaks above only leave the line loop; this one leaves the outer retry loop.
                if (weblogicStarted)
                    break;
                
            } catch (Exception e) {
                // Any failure, for example from exec or from the host lookup before firstTime is
                // cleared, is logged and the loop tries again on its next pass.
                cat.error("run():Exception: "+e.getMessage(),e.fillInStackTrace());
            }
        }
        if (weblogicStarted) {
            cat.debug("run():Weblogic has started");
            // getDtiBeacon logs a beacon that fails to start and returns null
            ZallaRexBeacon beacon = getDtiBeacon();
            // A null beacon means getDtiBeacon has already logged why it failed, so no activation
            // is sent.
            if (beacon != null) {
                beacon.notifyACTIVE();
                cat.info("***DTI Beacon with Application Id:35173 and Service ID:DTI_"+host+"_"+port);
            }
        }
    }
    
    /**
     * Fallback settings. They are used as a whole when Config is unavailable, and one key at a
     * time when a Config entry is empty.
     */
    private static Properties loadDefaultProperties() {
        Properties properties = new Properties();
        properties.put("GFIBEACON.Appid","FRMWKS_NY_GFI_PROD");
        properties.put("GFIBEACON.HeartbeatInterval","2");
        properties.put("GFIBEACON.CheckPointInterval","5");
        properties.put("GFIBEACON.MinimumHeartbeatsPerChkpInterval","1");
        return properties;
    }
    
    /** 
     * Method to get the instance of DTI Beacon.
     */
    public static ZallaRexBeacon getDtiBeacon() {
        if (dtiBeacon==null) {
            Properties properties = new Properties();
            String appId =null;
            String heartBeatInverval = null;
            String checkPointInterval = null;
            cat.debug("getDtiBeacon(): dtiBeacon is null -> getting the GFIBEACON property");
            if (config==null) {
                // If this throws SecurityServiceException, config stays null and the branch below
                // loads the defaults.
                try {
                    config=new Config();
                } catch (SecurityServiceException e) {
                    cat.warn("getDtiBeacon(): Can not get a handle to the config object, so use default properties");
                    properties = loadDefaultProperties();
                }
            }
            if (config==null) {
                cat.warn("getDtiBeacon(): Can not get a handle to the config object, so use default properties");
                properties = loadDefaultProperties();
            } else {
                // Only the application id and the two intervals are copied from Config, so
                // MinimumHeartbeatsPerChkpInterval is present only when the defaults are used as a
                // whole.
                appId = config.getString("GFIBEACON.Appid");
                if (GFIStringUtils.isEmpty(appId)) {
                    cat.warn("getDtiBeacon(): ZallaRexBeaconProperties.APPID not defined in the properties file, so use default properties");
                    appId=loadDefaultProperties().getProperty("GFIBEACON.Appid");
                }
                properties.put("GFIBEACON.Appid",appId);
                
                heartBeatInverval = config.getString("GFIBEACON.HeartbeatInterval");
                if (GFIStringUtils.isEmpty(heartBeatInverval)) {
                    cat.warn("getDtiBeacon(): ZallaRexBeaconProperties.HEARTBEATINTERVAL not defined in the properties file, so use default properties");
                    heartBeatInverval=loadDefaultProperties().getProperty("GFIBEACON.HeartbeatInterval");
                }
                properties.put("GFIBEACON.HeartbeatInterval",heartBeatInverval);
                
                checkPointInterval = config.getString("GFIBEACON.CheckPointInterval");
                if (GFIStringUtils.isEmpty(checkPointInterval)) {
                    cat.warn("getDtiBeacon(): ZallaRexBeaconProperties.CHKPTINTERVAL not defined in the properties file, so use default properties");
                    checkPointInterval=loadDefaultProperties().getProperty("GFIBEACON.CheckPointInterval");
                }
                properties.put("GFIBEACON.CheckPointInterval",checkPointInterval);
                
            }
            try {
                String host = (InetAddress.getLocalHost()).getHostName();
                // Keeps the first label of the host name: "host1.dom" becomes "host1", which gives
                // the service id "DTI_host1_7001" for port 7001.
                if (host.indexOf(".")!=-1)
                    host = host.substring(0,host.indexOf("."));
                String port = (System.getProperty("weblogic.system.listenPort"));
                if (port == null) {
                    port = (System.getProperty("weblogic.ListenPort"));
                }
                
                cat.debug("getDtiBeacon(): Before the dtiBeacon Instantiation");
                
                // instantiate the beacon with the application id, the service id and the interval properties
                dtiBeacon = new ZallaRexBeacon("35173", new StringBuffer().append("DTI_").append(host).append("_").append(port).toString(), properties);
                cat.debug("getDtiBeacon(): Instantiated Beacon with Application Id:35173 and Service ID:DTI_"+host+"_"+port);
                
                // start the beacon operation thread
                dtiBeacon.start();
                cat.info("getDtiBeacon(): DTI Beacon with Application Id:35173 and Service ID:DTI_"+host+"_"+port+" has Started");
            } catch (Exception e) {
                // Errors from host lookup, construction or start are only logged, and the method
                // then returns whatever dtiBeacon holds.
                cat.error("getDtiBeacon(): Exception: "+e.getMessage(),e.fillInStackTrace());
            }
        }
        return dtiBeacon;
    }
    
}
