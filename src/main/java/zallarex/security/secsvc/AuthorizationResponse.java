package zallarex.security.secsvc;

import java.io.Serializable;

/**
 * Class to pass the parameters that need to be send across the wire.
 */
public class AuthorizationResponse implements Serializable {
   
    private String credentials;
    private boolean authorized;
    private boolean secSystemResponse; 
    
    /** Creates a new instance of AuthorizationResponse. */
    public AuthorizationResponse(String credentials, boolean authorized, boolean securitySystemResponse) {
        this.credentials=credentials;
        this.authorized=authorized;
        this.secSystemResponse = securitySystemResponse;       
    }

    /**
     * Gets the authorized
     * @return Returns a boolean
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Sets the authorized
     * @param authorized The authorized to set
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Gets the credentials
     * @return Returns a String
     */
    public String getCredentials() {
        return credentials;
    }

    /**
     * Sets the credentials
     * @param credentials The credentials to set
     */
    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    /**
     * Gets the secSystemResponse
     * @return Returns a boolean
     */
    public boolean isSecSystemResponse() {
        return secSystemResponse;
    }

    /**
     * Sets the secSystemResponse
     * @param secSystemResponse The secSystemResponse to set
     */
    public void setSecSystemResponse(boolean secSystemResponse) {
        this.secSystemResponse = secSystemResponse;
    }

}
