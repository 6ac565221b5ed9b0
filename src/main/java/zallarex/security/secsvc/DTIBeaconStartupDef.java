package zallarex.security.secsvc;

import java.util.Hashtable;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;

/**
 * Startup definition to start the DTIBeaconThread.
 */
public class DTIBeaconStartupDef implements T3StartupDef {
    
    public DTIBeaconStartupDef() {
    }
    
    /** 
     * Sets the T3ServicesDef object.
     * @param p T3ServicesDef object
     */
    public void setServices(T3ServicesDef p) {
    }

    /** Startup method to start the DTIBeaconThread.
     * @param p1 p1 - a string to identify the instance of the service
     * @param p2 p2 - any available information
     * @return - status (a string value)
     * @throws Exception - if the startup fails 
     */
    public String startup(String p1, Hashtable p2) throws Exception {
        
        //  Start a new thread for the DTI beacon
        Thread thisThread = new Thread(new DTIBeaconThread());
        thisThread.start();
        
        return "******STARTING THE DTIBeaconThread ********";
    }

}
