package zallarex.entities;

/**
 * GFIOnlineProfilesXmlMap
 * The XML map of the OnlineProfiles entity.
 */
public class GFIOnlineProfilesXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 18;

    public GFIOnlineProfilesXmlMap() {
        super("OnlineProfiles", ENTITY_TYPE, 1, 0);
    }
}
