package zallarex.entities;

/**
 * GFICommercialPaperProgramXmlMap
 * The XML map of the CommercialPaperProgram entity.
 */
public class GFICommercialPaperProgramXmlMap extends GFIXmlMap {

    public static final int ENTITY_TYPE = 11;

    public GFICommercialPaperProgramXmlMap() {
        super("CommercialPaperProgram", ENTITY_TYPE, 1, 0);
    }
}
