package zallarex.entities;

/**
 * GFIEntityFactory
 * Installs the XML maps that turn entities into XML and back.
 */
public class GFIEntityFactory {

    /** Loads the map class and registers it under its type name and entity type number. */
    public static void installEntityMessageMap(String className) throws Exception {
        GFIXmlMap map = (GFIXmlMap) Class.forName(className).getDeclaredConstructor().newInstance();
        EntityParser.register(map);
    }
}
