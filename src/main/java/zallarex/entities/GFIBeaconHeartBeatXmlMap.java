package zallarex.entities;

/**
 * GFIBeaconHeartBeatXmlMap
 * The XML map of the BeaconHeartBeat entity.
 */
public class GFIBeaconHeartBeatXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 7;

    public GFIBeaconHeartBeatXmlMap() {
        super("BeaconHeartBeat", ENTITY_TYPE, 1, 0);
    }
}
