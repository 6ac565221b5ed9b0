package zallarex.entities;

/**
 * GFITradeExecutionXmlMap
 * The XML map of the TradeExecution entity.
 */
public class GFITradeExecutionXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 28;

    public GFITradeExecutionXmlMap() {
        super("TradeExecution", ENTITY_TYPE, 1, 0);
    }
}
