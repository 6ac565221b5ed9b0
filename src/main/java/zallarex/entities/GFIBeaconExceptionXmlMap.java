package zallarex.entities;

/**
 * GFIBeaconExceptionXmlMap
 * The XML map of the BeaconException entity.
 */
public class GFIBeaconExceptionXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 6;

    public GFIBeaconExceptionXmlMap() {
        super("BeaconException", ENTITY_TYPE, 1, 0);
    }
}
