package zallarex.entities;

/**
 * GFIAccountXmlMap
 * The XML map of the Account entity.
 */
public class GFIAccountXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 1;

    public GFIAccountXmlMap() {
        super("Account", ENTITY_TYPE, 1, 0);
    }
}
