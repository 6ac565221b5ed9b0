/*
 * Holds the outcome of one authentication or authorization call: three status flags, the user
 * name, a credential, a single resource string, session flags and an optional warning. All fields
 * are set once by the constructor and only read back through getters. AuthAgent uses
 * isAuthenticated, getUsername, getCredential and getWarning to decide whether to store a
 * credential and whether to raise a warning.
 */
package zallarex.desktop.client;

public class AuthValidatorBean {
    private boolean authenticated;
    private boolean authorized;
    private boolean resourceValidation;
    private String username;
    private String credential;
    private String resource;
    private boolean keepSessionAlive;
    private boolean authorizeOnly;
    private String warning;

    public AuthValidatorBean(boolean authenticated, boolean authorized, boolean resourceValidation,
                             String username, String credential, String resource,
                             boolean keepSessionAlive, boolean authorizeOnly, String warning) {
        this.authenticated = authenticated;
        this.authorized = authorized;
        this.resourceValidation = resourceValidation;
        this.username = username;
        this.credential = credential;
        this.resource = resource;
        this.keepSessionAlive = keepSessionAlive;
        this.authorizeOnly = authorizeOnly;
        this.warning = warning;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isResourceValidation() {
        return resourceValidation;
    }

    public String getUsername()  {
        return username;
    }

    public String getCredential() {
        return credential;
    }

    public String getResource() {
        return resource;
    }

    public boolean isKeepSessionAlive() {
        return keepSessionAlive;
    }

    public boolean isAuthorizeOnly() {
        return authorizeOnly;
    }

    public String getWarning() {
        return warning;
    }

    /**
     * Prints a fixed mask in place of the credential so the string can go into logs; the warning
     * field is not included.
     */
    public String toString() {
        return "authenticated="+this.authenticated+
               "|authorized="+this.authorized+
               "|resourceValidation="+this.resourceValidation+
               "|username="+this.username+
               "|credential=****"+
               "|resource="+this.resource+
               "|keepSessionAlive="+this.keepSessionAlive+
               "|authorizeOnly="+this.authorizeOnly;
    }
}
