package zallarex.entities;

/**
 * GFIGPProfileXmlMap
 * The XML map of the GPProfile entity.
 */
public class GFIGPProfileXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 15;

    public GFIGPProfileXmlMap() {
        super("GPProfile", ENTITY_TYPE, 1, 0);
    }
}
