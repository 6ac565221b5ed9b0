package zallarex.entities;

/**
 * GFIPriceXmlMap
 * The XML map of the Price entity.
 */
public class GFIPriceXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 22;

    public GFIPriceXmlMap() {
        super("Price", ENTITY_TYPE, 1, 0);
    }
}
