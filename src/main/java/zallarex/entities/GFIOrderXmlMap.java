package zallarex.entities;

/**
 * GFIOrderXmlMap
 * The XML map of the Order entity.
 */
public class GFIOrderXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 19;

    public GFIOrderXmlMap() {
        super("Order", ENTITY_TYPE, 1, 0);
    }
}
