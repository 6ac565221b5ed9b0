package zallarex.entities;

/**
 * GFIChainOfferingXmlMap
 * The XML map of the ChainOffering entity.
 */
public class GFIChainOfferingXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 9;

    public GFIChainOfferingXmlMap() {
        super("ChainOffering", ENTITY_TYPE, 1, 0);
    }
}
