package zallarex.entities;

/**
 * GFIBenchmarkXmlMap
 * The XML map of the Benchmark entity.
 */
public class GFIBenchmarkXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 8;

    public GFIBenchmarkXmlMap() {
        super("Benchmark", ENTITY_TYPE, 1, 0);
    }
}
