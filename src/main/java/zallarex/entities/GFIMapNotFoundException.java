package zallarex.entities;

/**
 * GFIMapNotFoundException
 * No XML map is installed for an entity's type.
 */
public class GFIMapNotFoundException extends Exception {

    public GFIMapNotFoundException() {
        super("no XML map installed for this entity type");
    }

    public GFIMapNotFoundException(String msg) {
        super(msg);
    }
}
