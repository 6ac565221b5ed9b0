package zallarex.entities;

/**
 * GFIBasketContainerXmlMap
 * The XML map of the BasketContainer entity.
 */
public class GFIBasketContainerXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 2;

    public GFIBasketContainerXmlMap() {
        super("BasketContainer", ENTITY_TYPE, 1, 0);
    }
}
