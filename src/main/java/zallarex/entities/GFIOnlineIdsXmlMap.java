package zallarex.entities;

/**
 * GFIOnlineIdsXmlMap
 * The XML map of the OnlineIds entity.
 */
public class GFIOnlineIdsXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 17;

    public GFIOnlineIdsXmlMap() {
        super("OnlineIds", ENTITY_TYPE, 1, 0);
    }
}
