package zallarex.entities;

/**
 * GFIBeaconAppStatsXmlMap
 * The XML map of the BeaconAppStats entity.
 */
public class GFIBeaconAppStatsXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 5;

    public GFIBeaconAppStatsXmlMap() {
        super("BeaconAppStats", ENTITY_TYPE, 1, 0);
    }
}
