package zallarex.desktop.client;

import java.util.Properties;

/**
 * Implementations are created reflectively and need a public no-argument constructor.
 */
public interface ConfigurationDataProvider {
    public abstract Properties getAllItems(); // returns all properties in the cache or all system properties
    public abstract String getString(String key); // get a String
    public abstract boolean getBoolean(String key); // get a Boolean
    public abstract int getInteger(String key); // get an Integer
    /**
     * Fills the cache that getAllItems returns.
     */
    public abstract void getConfigProperties(String appID); // Get all Key/Value Pair based on the App ID
}
