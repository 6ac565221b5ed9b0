package zallarex.entities;

/**
 * GFIPermissionProfileXmlMap
 * The XML map of the PermissionProfile entity.
 */
public class GFIPermissionProfileXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 20;

    public GFIPermissionProfileXmlMap() {
        super("PermissionProfile", ENTITY_TYPE, 1, 0);
    }
}
