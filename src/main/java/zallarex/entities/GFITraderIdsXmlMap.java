package zallarex.entities;

/**
 * GFITraderIdsXmlMap
 * The XML map of the TraderIds entity.
 */
public class GFITraderIdsXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 29;

    public GFITraderIdsXmlMap() {
        super("TraderIds", ENTITY_TYPE, 1, 0);
    }

    protected GFIBaseEntity newEntity() {
        return new GFITraderIdsEntity();
    }
}
