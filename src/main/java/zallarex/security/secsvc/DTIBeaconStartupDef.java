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
     * @param services T3ServicesDef object
     */
    public void setServices(T3ServicesDef services) {
    }

    /** Startup method to start the DTIBeaconThread.
     * @param name - a string to identify the instance of the service
     * @param args - any available information
     * @return - status (a string value)
     * @throws Exception - if the startup fails 
     */
    public String startup(String name, Hashtable args) throws Exception {
        
        //  Start a new thread for the DTI beacon
        Thread thisThread = new Thread(new DTIBeaconThread());
        thisThread.start();
        
        return "******STARTING THE DTIBeaconThread ********";
    }

}
