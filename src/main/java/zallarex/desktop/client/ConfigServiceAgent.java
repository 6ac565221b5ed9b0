/*
 * Picks and holds, in static fields, the ConfigurationDataProvider that client code reads settings
 * from. That provider is backed either by a config service or by system properties. getInstance
 * builds a new agent whenever the "gfidti.environment" system property differs from the value it
 * last recorded. The constructor loads the provider into the shared static field that
 * getPropertiesProvider returns. The app id is stored before construction because the load passes
 * it to the config service provider.
 */
package zallarex.desktop.client;

public class ConfigServiceAgent {
	private static final org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance(ConfigServiceAgent.class);
	
    /**
     * Shared by every agent, and each new agent replaces it; it stays null if no provider could be
     * created on the first load.
     */
    static ConfigurationDataProvider dataProvider = null;

    static boolean useConfigService = false;
    public static final String USE_CONFIG_SERVICE = "use.config.service";
    public static final String CONFIG_PROPERTIES_PROVIDER = "zallarex.desktop.client.DTIConfigPropertyProvider";
    public static final String SYSTEM_PROPERTIES_PROVIDER = "zallarex.desktop.client.DTISystemPropertyProvider";

    /**
     * Replaced by a fresh agent on each reload, so callers holding an older reference still reach
     * the same static provider.
     */
    static ConfigServiceAgent instance;
    private static String myAppId = null;
    /**
     * Environment value in force at the last load that produced a provider; null means no such
     * load has happened yet.
     */
    private static String envLast = null;

    ConfigServiceAgent() {
        loadConfigProperties();
    }

    static ConfigServiceAgent getInstance(String appId) {
    	cat.debug("Previous environment=" + envLast);
        // Checked again inside the lock so that only one waiting thread reloads for a given
        // environment change, while the others see the updated value.
        if (envLast == null || (envLast != null && !System.getProperty("gfidti.environment").equals(envLast))) {
            synchronized (ConfigServiceAgent.class) {
                if (envLast == null || (envLast != null && !System.getProperty("gfidti.environment").equals(envLast))) {
                	cat.debug("*** Going to Create Configuration Properties ***");
                    // Set before the constructor runs, since loadConfigProperties reads it when
                    // fetching from the config service.
                    myAppId = appId;
                    instance = new ConfigServiceAgent(); // this is now locked
                    // The environment is recorded under the lock, and only once a provider exists,
                    // so a thread that waited sees it and a load that left dataProvider null is
                    // retried on the next call.
                    if (dataProvider != null)
                        envLast = System.getProperty("gfidti.environment");
                }
            }
        }

        return instance;
    }


    private void loadConfigProperties() {
        // get from system properties whether use config service or use system properties
        if (System.getProperties().get(USE_CONFIG_SERVICE) != null) {
            // Boolean parsing gives true only for "true" in any letter case, so a value such as
            // "yes" or "1" selects the system properties provider.
            useConfigService = (new Boolean((String) System.getProperties().get(USE_CONFIG_SERVICE))).booleanValue();
            if (useConfigService) {
                try {
                	cat.debug("Use CONFIG_PROPERTIES_PROVIDER ");
                    System.out.println("Use CONFIG_PROPERTIES_PROVIDER " + myAppId);

                    long startTime = System.currentTimeMillis();
                    long stopTime = System.currentTimeMillis();
                    // see if you can retrieve data from config service ??
                    dataProvider = (ConfigurationDataProvider) Class.forName(CONFIG_PROPERTIES_PROVIDER).newInstance();
                    // This elapsed time covers only creating the provider; the next timing covers
                    // the fetch.
                    stopTime = System.currentTimeMillis();
                    
                    System.out.println("Config Server Connection is done: " + (stopTime - startTime) + " milliseconds");

                    startTime = System.currentTimeMillis();
                    // try calling getConfigProperties to retrieve data from config service
                    dataProvider.getConfigProperties(myAppId);
                    stopTime = System.currentTimeMillis();
                    
                    
                    System.out.println("Config Server Properties is retrieved: " + (stopTime - startTime) + " milliseconds");

                    // An empty result means the service answered but had nothing for this app id,
                    // which is handled like a failure.
                    if ((dataProvider.getAllItems() == null) || (dataProvider.getAllItems().isEmpty())) {
                    	cat.error("Can not retrieve Configuration Properties from Config Server. Will use System Properties instead.");

                        try {
                            dataProvider = (ConfigurationDataProvider) Class.forName(SYSTEM_PROPERTIES_PROVIDER).newInstance();
                        }
                        catch (Exception eh) {
                            eh.printStackTrace();
                            cat.error("Exception happened: " + eh.getMessage());
                        }
                    }
                } // catch exception in either construction or calling getConfigProperties
                catch (Exception e) {
                    cat.error("Exception happened: " + e.getMessage());
                    // switch to system properties
                    try {
                    	cat.error("Config Server is not available. System properties will be used.");
                        dataProvider = (ConfigurationDataProvider) Class.forName(SYSTEM_PROPERTIES_PROVIDER).newInstance();
                    } catch (Exception ce) {
                        ce.printStackTrace();
                        cat.error("Exception happened " + ce.getMessage());
                    }
                }
            } // end if
            else {
                // if useConfigService is false use system properties
                try {
                	cat.debug("Use SYSTEM_PROPERTIES_PROVIDER ");
                    dataProvider = (ConfigurationDataProvider) Class.forName(SYSTEM_PROPERTIES_PROVIDER).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    cat.error("ClassNotFoundException " + e.getMessage());
                }

            }
        } //end if
        else {
            // switch to system properties if USE_CONFIG_SERVICE flag is not set
            try {
            	cat.debug("Use Old Way ");
                // An absent flag is handled the same as a false one.
                dataProvider = (ConfigurationDataProvider) Class.forName(SYSTEM_PROPERTIES_PROVIDER).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                cat.error("ClassNotFoundException " + e.getMessage());
            }

        }
    }

    /**
     * Returns null until an agent has loaded a provider at least once.
     */
    static ConfigurationDataProvider getPropertiesProvider() {
        return dataProvider;
    }
}
