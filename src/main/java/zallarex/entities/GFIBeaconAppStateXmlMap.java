package zallarex.entities;

/**
 * GFIBeaconAppStateXmlMap
 * The XML map of the BeaconAppState entity.
 */
public class GFIBeaconAppStateXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 4;

    public GFIBeaconAppStateXmlMap() {
        super("BeaconAppState", ENTITY_TYPE, 1, 0);
    }
}
