package zallarex.entities;

/**
 * GFITraderIdsEntity
 * One trader id of a profile: the SOE login and its trader number.
 */
public class GFITraderIdsEntity extends GFIBaseEntity {

    public GFITraderIdsEntity() {
        super(GFITraderIdsXmlMap.ENTITY_TYPE);
    }

    public String getSOELogin() {
        return (String) getField("soeLogin");
    }

    public String getTraderNum() {
        return (String) getField("traderNum");
    }
}
