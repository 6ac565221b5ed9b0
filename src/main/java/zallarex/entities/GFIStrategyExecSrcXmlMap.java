package zallarex.entities;

/**
 * GFIStrategyExecSrcXmlMap
 * The XML map of the StrategyExecSrc entity.
 */
public class GFIStrategyExecSrcXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 25;

    public GFIStrategyExecSrcXmlMap() {
        super("StrategyExecSrc", ENTITY_TYPE, 1, 0);
    }
}
