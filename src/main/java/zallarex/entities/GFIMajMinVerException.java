package zallarex.entities;

import zallarex.exception.GFISystemException;

/**
 * GFIMajMinVerException
 * An entity's major/minor version does not fit the installed map's version.
 */
public class GFIMajMinVerException extends GFISystemException {

    public GFIMajMinVerException(int errorCode, String msg, int severity, boolean retryable) {
        super(errorCode, msg, severity, retryable);
    }
}
