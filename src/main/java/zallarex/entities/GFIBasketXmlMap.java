package zallarex.entities;

/**
 * GFIBasketXmlMap
 * The XML map of the Basket entity.
 */
public class GFIBasketXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 3;

    public GFIBasketXmlMap() {
        super("Basket", ENTITY_TYPE, 1, 0);
    }
}
