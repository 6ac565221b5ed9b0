package zallarex.entities;

/**
 * GFIOfferingXmlMap
 * The XML map of the Offering entity.
 */
public class GFIOfferingXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 16;

    public GFIOfferingXmlMap() {
        super("Offering", ENTITY_TYPE, 1, 0);
    }
}
