package zallarex.entities;

/**
 * GFIStrategyProfileXmlMap
 * The XML map of the StrategyProfile entity.
 */
public class GFIStrategyProfileXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 26;

    public GFIStrategyProfileXmlMap() {
        super("StrategyProfile", ENTITY_TYPE, 1, 0);
    }
}
