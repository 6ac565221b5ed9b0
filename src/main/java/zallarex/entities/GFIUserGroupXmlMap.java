package zallarex.entities;

/**
 * GFIUserGroupXmlMap
 * The XML map of the UserGroup entity.
 */
public class GFIUserGroupXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 32;

    public GFIUserGroupXmlMap() {
        super("UserGroup", ENTITY_TYPE, 1, 0);
    }

    protected GFIBaseEntity newEntity() {
        return new GFIUserGroupEntity();
    }
}
