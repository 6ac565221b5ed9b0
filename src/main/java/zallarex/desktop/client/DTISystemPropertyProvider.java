/*
 * Builds a fixed set of DTI properties once, at construction, from JVM system properties. Each
 * value is copied under a gfidti.-prefixed key, with a default used when the source property is
 * absent. getConfigProperties does nothing here, so the getters read the values set at
 * construction. Missing or unparsable values come back as null, false or 0.
 */
package zallarex.desktop.client;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * DTISystemPropertyProvider class 
 *
 *
 * DTISystemPropertyProvider reads DTI specific run time parameters from java command parameters and 
 * loads them into memory (Hashtable) once. It has get methods for all properties.
 *
 */

public class DTISystemPropertyProvider
        implements ConfigurationDataProvider {
	
    static private final Category cat = Category.getInstance(DTISystemPropertyProvider.class);
    private static DTISystemPropertyProvider instance;

    private Properties dtiProps;
    private String env = null;
    private String appId = null;
    private String url = null;



    /**
     * Package-private; failures are logged and leave whatever properties were set before the
     * error.
     */
    DTISystemPropertyProvider() {
	  try {
		cat.debug("DTISystemPropertyProvider constructor");
            	dtiProps = new Properties();
		initialize();
            } catch (Exception e) {                
	          cat.error("Exception:" + e.getMessage());                
	    }            
    }

    /**
     * reads system properties, 
     */
    
     private void initialize() {
	    String str = null;

          try {

            // Hosts, the communication URL and the stats server fall back to a placeholder string
            // rather than null, so a missing setting still yields a value.
            str = System.getProperties().getProperty("primary.authentication.host","????? UNKNOWN ?????");
            dtiProps.setProperty("gfidti.primary.authentication.host", str);
	
	    try {
                // Ports have no default. A null value makes Properties.setProperty throw
                // NullPointerException, and this inner catch swallows it, so the port key is left
                // unset and loading continues.
                str = System.getProperties().getProperty("primary.authentication.port");
            	dtiProps.setProperty("gfidti.primary.authentication.port", str);
            } catch (Exception e ) {
            }

	
            str = System.getProperties().getProperty("secondary.authentication.host","????? UNKNOWN ?????");
            dtiProps.setProperty("gfidti.secondary.authentication.host", str);

	    try {
                str = System.getProperties().getProperty("secondary.authentication.port");
            	dtiProps.setProperty("gfidti.secondary.authentication.port", str);
            } catch (Exception e ) {
            }

	    // Defaults are 10 for the keep-alive interval, false for reobtaining the initial context
	    // and PROD for the environment; getInteger returns 10 for the interval when it is unset.
	    str = System.getProperties().getProperty("gfidti.keepSessionActiveInterval","10");
            dtiProps.setProperty("gfidti.keepSessionActiveInterval", str);

	    str = System.getProperties().getProperty("gfidti.reobtainInitialCtx","false");
            dtiProps.setProperty("gfidti.reobtainInitialCtx", str);

    	    str = System.getProperties().getProperty("gfidti.communication.url","????? UNKNOWN ?????");
            dtiProps.setProperty("gfidti.communication.url", str);

    	    // Stored as given, without the lower-casing the config provider applies.
    	    str = System.getProperties().getProperty("gfidti.environment","PROD");
            dtiProps.setProperty("gfidti.environment", str);

            // Stats DB server
            str = System.getProperties().getProperty("stats.DB.server","????? UNKNOWN ?????");
            dtiProps.setProperty("gfidti.stats.DB.server", str);
 
          } catch (Exception e) {
            cat.error("Exception during getting System properties ", e);
          }
       return;    
     }
	    
    /**
     *  none for this - SystemProperties Provider
     */
    public void getConfigProperties(String appId) {
    } 
    
    /**
     *  Get all config properties
     */
    public Properties getAllItems() 
    {
      // Returns the provider's own Properties object, so caller changes affect later reads.
      return dtiProps;
    }

    /**
     *  Get a string config property
     */
    public String getString(String name) 
    {       

        try{
          return dtiProps.getProperty(name);
        } catch (Exception e) {
          return null;
        }    
    }
    
    /**
     *  Get a boolean config property
     */
    public boolean getBoolean(String name) 
    {       

        try{
          String propVal = dtiProps.getProperty(name);
          // Only a case-insensitive "true" gives true; missing keys give false.
          return (Boolean.valueOf(propVal)).booleanValue();
        } catch (Exception e) {
          return false;
        }    
    }

    /**
     *  Get a int config property
     */
    public int getInteger(String name) 
    {       

        try{
          String propVal = dtiProps.getProperty(name);
          // A missing or non-numeric value throws NumberFormatException, which is caught to return
          // 0.
          return (Integer.valueOf(propVal)).intValue();
        } catch (Exception e) {
          return 0;
        }    
    }




}
