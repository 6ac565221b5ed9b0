package zallarex.entities;

/**
 * GFISpreadXmlMap
 * The XML map of the Spread entity.
 */
public class GFISpreadXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 24;

    public GFISpreadXmlMap() {
        super("Spread", ENTITY_TYPE, 1, 0);
    }
}
