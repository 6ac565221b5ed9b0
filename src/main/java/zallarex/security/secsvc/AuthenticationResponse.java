package zallarex.security.secsvc;

import zallarex.security.exception.SecSvcWarning;

import java.io.Serializable;

/**
 * Class to pass the parameters that need to be send across the wire.
 */
public class AuthenticationResponse implements Serializable {
    
    public String credentials;
    public SecSvcWarning warning;
    
    /** Creates a new instance of AuthenticationResponse. */
    public AuthenticationResponse(String credentials, SecSvcWarning warning) {
        this.credentials=credentials;
        this.warning=warning;
    }    
}
