package zallarex.entities;

/**
 * GFIAresUserProfileXmlMap
 * The XML map of the AresUserProfile entity.
 */
public class GFIAresUserProfileXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 31;

    public GFIAresUserProfileXmlMap() {
        super("AresUserProfile", ENTITY_TYPE, 1, 0);
    }

    protected GFIBaseEntity newEntity() {
        return new GFIAresUserProfileEntity();
    }
}
