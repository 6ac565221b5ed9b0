package zallarex.exception;

/**
 * GFIInvalidXmlException
 * A message's XML cannot be read.
 */
public class GFIInvalidXmlException extends Exception {

    public GFIInvalidXmlException(String msg) {
        super(msg);
    }
}
