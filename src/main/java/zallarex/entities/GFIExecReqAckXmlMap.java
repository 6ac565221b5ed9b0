package zallarex.entities;

/**
 * GFIExecReqAckXmlMap
 * The XML map of the ExecReqAck entity.
 */
public class GFIExecReqAckXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 13;

    public GFIExecReqAckXmlMap() {
        super("ExecReqAck", ENTITY_TYPE, 1, 0);
    }
}
