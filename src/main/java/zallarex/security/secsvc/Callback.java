package zallarex.security.secsvc;

/**
 * Interface for Callback
 */
public interface Callback {   
    public Object callback(Object object);
}
