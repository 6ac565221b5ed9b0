package zallarex.entities;

/**
 * GFIStrategyXmlMap
 * The XML map of the Strategy entity.
 */
public class GFIStrategyXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 27;

    public GFIStrategyXmlMap() {
        super("Strategy", ENTITY_TYPE, 1, 0);
    }
}
