package zallarex.entities;

/**
 * GFIProductXmlMap
 * The XML map of the Product entity.
 */
public class GFIProductXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 23;

    public GFIProductXmlMap() {
        super("Product", ENTITY_TYPE, 1, 0);
    }
}
