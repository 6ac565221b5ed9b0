package zallarex.entities;

/**
 * GFIValidAccountListXmlMap
 * The XML map of the ValidAccountList entity.
 */
public class GFIValidAccountListXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 30;

    public GFIValidAccountListXmlMap() {
        super("ValidAccountList", ENTITY_TYPE, 1, 0);
    }
}
