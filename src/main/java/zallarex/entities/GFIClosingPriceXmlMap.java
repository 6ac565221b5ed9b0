package zallarex.entities;

/**
 * GFIClosingPriceXmlMap
 * The XML map of the ClosingPrice entity.
 */
public class GFIClosingPriceXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 10;

    public GFIClosingPriceXmlMap() {
        super("ClosingPrice", ENTITY_TYPE, 1, 0);
    }
}
