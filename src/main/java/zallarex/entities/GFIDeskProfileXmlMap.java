package zallarex.entities;

/**
 * GFIDeskProfileXmlMap
 * The XML map of the DeskProfile entity.
 */
public class GFIDeskProfileXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 12;

    public GFIDeskProfileXmlMap() {
        super("DeskProfile", ENTITY_TYPE, 1, 0);
    }
}
