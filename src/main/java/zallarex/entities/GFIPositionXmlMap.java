package zallarex.entities;

/**
 * GFIPositionXmlMap
 * The XML map of the Position entity.
 */
public class GFIPositionXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 21;

    public GFIPositionXmlMap() {
        super("Position", ENTITY_TYPE, 1, 0);
    }
}
