package zallarex.entities;

/**
 * GFIExecutionRequestXmlMap
 * The XML map of the ExecutionRequest entity.
 */
public class GFIExecutionRequestXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 14;

    public GFIExecutionRequestXmlMap() {
        super("ExecutionRequest", ENTITY_TYPE, 1, 0);
    }
}
