/*
 * Loads DTI connection properties in two steps. The constructor reads the gfidti.* system
 * properties and builds a GFIConfiguration from a classpath XML template, which it copies to a
 * temporary file under the DTI home directory. getConfigProperties then picks a property set from
 * that configuration by an alias built from the application id, region and optional business. If
 * the required system properties are missing, config is null or both alias lookups come back
 * empty, it shows an error dialog and exits with status 1. dtiProps starts empty, so the getters
 * only return configuration data after getConfigProperties has run.
 */
package zallarex.desktop.client;

import zallarex.config.GFIConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * DTIConfigPropertyProvider class 
 *
 *
 * DTIConfigPropertyProvider reads DTI specific attributes (Authentication/Authorization) and 
 * loads them into memory (Hashtable) once. It has get methods for all properties.
 *
 */


public class DTIConfigPropertyProvider
        implements ConfigurationDataProvider {

    static private final Category cat = Category.getInstance(
            DTIConfigPropertyProvider.class);

    /**
     * Set only when the XML resource was read and parsed; otherwise it stays null and
     * getConfigProperties exits.
     */
    private GFIConfiguration config;
    /**
     * Replaced by getConfigProperties with the selected property set; every getter reads from it.
     */
    private Properties dtiProps;
    /**
     * env and region are lower-cased in initialize before use in resource names and aliases, and
     * env is later copied into dtiProps.
     */
    private String env = null;
    private String region = null;
    private String business = null;
    private String appId = null;
    private String dtiHome = null;



    /**
     * Package-private; initialize handles its own failures, so on any error this leaves config
     * null rather than throwing.
     */
    DTIConfigPropertyProvider()
    {
        try {
                dtiProps = new Properties();

		initialize();
        } catch (Exception e) {
            cat.error("Failed to create an instance of GFIConfiguration");
        }
    }


    /**
     * reads properties from System config, connects to config server
     */
    
    private void initialize() 
		throws ConnectException, FileNotFoundException, Exception {

	try {   
		env = (String)System.getProperties().get("gfidti.environment");
	        region = (String)System.getProperties().get("gfidti.config.region");
		business = (String)System.getProperties().get("gfidti.config.business");
		dtiHome = (String)System.getProperties().get("gfidti.home");
                
                cat.debug("env="+env+"  region="+region+
				"  business="+business+"  dtiHome="+dtiHome);
		System.out.println("env="+env+"  region="+region+
				"  business="+business+"  dtiHome="+dtiHome);		

		// Home, environment and region are all required here; business is optional and used only
		// when building the alias.
		if ( dtiHome != null && env != null && region != null ) {
		  try {
                    // The resource name is built from lower-cased values. For example, environment
                    // PROD and region NY give
                    // zallarex/desktop/client/configservice/gfi-configuration_prod_ny.xml.
                    env = env.toLowerCase();
                    region = region.toLowerCase();

                    cat.debug("XML file name: "+"zallarex/desktop/client/configservice/gfi-configuration_"+
                                                  env+"_"+region+".xml");
	
		    FileOutputStream configTmpFile = null;
		    // Millisecond timestamp that gives each run its own temporary file name,
		    // gfi-configuration<millis>.xml.
		    String timeStamp = Long.toString(new Date().getTime());	
		    File file = new File(dtiHome+File.separator+"gfi-configuration"+
                                          timeStamp+".xml");
		    File dir = new File(dtiHome);
                          
		    String fileName = dtiHome+File.separator+"gfi-configuration"+
                                          timeStamp+".xml";
		    
		    // Creates the home directory if it is missing, so the FileOutputStream below can open
		    // the file.
		    dir.mkdirs();
		    
                    cat.debug("File Name="+fileName);
		    
		    InputStream configFile = null;
	            // If no resource exists for this environment and region, getResourceAsStream
	            // returns null and readAllBytes throws NullPointerException, which the generic
	            // catch below logs.
	            configFile = DTIConfigPropertyProvider.class.getClassLoader()
                                 .getResourceAsStream("zallarex/desktop/client/configservice/gfi-configuration_"+
                                                  env+"_"+region+".xml");   

                    byte buf[] = configFile.readAllBytes();
                    configFile.close();
                    // Decodes the bytes with the platform default charset.
                    String configProp = new String(buf);

                    // The file is opened only once the resource has been read, so a missing or
                    // unreadable resource leaves no file behind.
                    configTmpFile = new FileOutputStream(file);
                    PrintWriter out = new PrintWriter(configTmpFile, true);
                    out.write(configProp);

                    // append the cache directory and close the configuration element
                    out.println("        <cache-dir>"+dtiHome+"/gficonfig/"+env+"</cache-dir>");
		    out.println("</gfi-configuration>");	
		    out.close();
		    
		    // GFIConfiguration reads the file through a file: URL built from the same path as the
		    // file written above.
		    config = GFIConfiguration.getInstance(new URL ("file:"+fileName));

		    cat.debug("Config created:" + config);  	

		    // We have configuration properties in memory
		    // We don't need a dummy file configuration anymore - Delete it!
		    file.delete();

		  } catch (FileNotFoundException fnfe) {
                cat.error("gfi-configuration.xml file not found. Can not connect to Config Server:" + fnfe.getMessage()); 
                    } catch (ConnectException ce) {
                    cat.error("Can not connect to Config Server:" + ce.getMessage()); 
		    } catch (Exception e) {
                    	cat.error("Can not retrieve Configuration Properties. Exception happened: " + e.getMessage());
		    }
		}
                else {
        		cat.error("Please, set <gfidti.home>, <gfidti.environment> and <gfidti.config.region> System.properties");
			cat.error("Not able to connect to Config Service");
                  	// The dialog blocks until it is dismissed, then the JVM exits.
                  	JOptionPane.showMessageDialog(null, "Please, set <gfidti.home>, <gfidti.environment> and <gfidti.config.region> System.properties", "Error",JOptionPane.ERROR_MESSAGE);
                  	System.exit(1);
		    }
	
	} catch (Exception e) {
		    cat.error("Exception when connecting to configuration server ", e); 
	}
	
       return; 
    }

 /**
  * Get All Config Properties
  */
    public void getConfigProperties(String appId)

    {
 
      cat.debug(" getConfigProperties for: "+ appId);

      try {
        if (config != null) {
          // With appId trader, region ny and business FX the alias is trader.ny.fx.dti.connection;
          // with no business it is trader.ny.dti.connection.
          if (business != null && !business.equals("")) {
            business = business.toLowerCase();  
            dtiProps = config.getProperties(appId +"."+region+"."+business+".dti.connection");
           }
          else {
	    cat.debug("alias= " + appId +"."+ region +".dti.connection");
	    dtiProps = config.getProperties(appId +"."+ region +".dti.connection");
            }

	  cat.debug("dtiProp="+dtiProps);

          // Falls back to the region-wide alias, e.g. default.ny.dti.connection, when the
          // application has no set of its own.
          if (dtiProps == null || dtiProps.isEmpty()) { 
	cat.info("DTI configuration properties do not exist for this application");
	cat.info("Default DTI configuration proprties will be used instead");
	cat.info("Default DTI configuration proprties can be use for Authentication/Authorization only");
          dtiProps = config.getProperties("default."+region+".dti.connection");
          }
          if (dtiProps == null || dtiProps.isEmpty()) { 
		cat.error("Can not get Configuration Properties ");
                cat.error("Please, contact Configuration Service Support: (555)-555-0100 ");	  
                JOptionPane.showMessageDialog(null, "Can not get Configuration Properties. Please, contact Configuration Service Support: (555)-555-0100", "Error",JOptionPane.ERROR_MESSAGE);
                System.exit(1);

          }
          // env and appId are written into whichever set was chosen, so getString can return them;
          // env is already lower-case here.
          dtiProps.setProperty("gfidti.environment", env);
          dtiProps.setProperty("gfidti.application.id", appId);

          cat.debug("#### "+dtiProps.getProperty("gfidti.primary.authentication.host"));
        }  
        else {
          cat.error("Can not connect to Config Service");
          cat.error("Please, contact Configuration Service Support: (555)-555-0100 ");
          JOptionPane.showMessageDialog(null, "Can not get Configuration Properties. Please, contact Configuration Service Support: (555)-555-0100", "Error",JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }                        
      } catch (Exception e) {
        // Any exception from the lookups ends up here; the default alias is tried only if no
        // usable set was obtained, and this path does not exit.
        cat.error("Exception during getting configuration properties ", e);

        if (dtiProps == null || dtiProps.isEmpty()) {
	  cat.info("DTI configuration properties cache file was not found");
	  cat.info("Default DTI configuration proprties will be used instead");
	  cat.info("Default DTI configuration proprties can be use for Authentication/Authorization only");
          try {
            dtiProps = config.getProperties("default."+region+".dti.connection");
      	    cat.debug("dtiProp="+dtiProps);
          }        
          catch (Exception de) {
            cat.error("Exception during getting defaul configuration properties from the cache file ", de);
          }
	}  
      }
      
    }

    /**
     *  Get all config properties
     */
    public Properties getAllItems() 
    {       
      // Returns the provider's own Properties object, so changes made by the caller show up in
      // later getter results.
      return dtiProps;
    }


    /**
     *  Get a string config property
     */
    public String getString(String name) 
    {       

        try{
          // Returns null when the key is absent, and also when dtiProps is null, via the catch.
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
          // Boolean.valueOf is true only for a case-insensitive "true"; a missing key gives null,
          // which yields false.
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
          // "10" gives 10; a missing or non-numeric value makes Integer.valueOf throw
          // NumberFormatException, so the result is 0.
          return (Integer.valueOf(propVal)).intValue();
        } catch (Exception e) {
          return 0;
        }    
    }

}
