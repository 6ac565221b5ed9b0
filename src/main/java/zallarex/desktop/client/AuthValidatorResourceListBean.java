/*
 * Carries the same kind of outcome as AuthValidatorBean for a check over many resources, so the
 * resource is a List and there is no keepSessionAlive flag. Fields are set only by the constructor
 * and read through getters; AuthAgent.authorizeResourceList compares the user name, takes the new
 * credential and copies the resource list from it.
 */
package zallarex.desktop.client;

import java.util.List;

public class AuthValidatorResourceListBean {
    private boolean authenticated;
    private boolean authorized;
    private boolean resourceValidation;
    private String username;
    private String credential;
    /**
     * The list reference passed to the constructor is kept as given; AuthAgent copies it into a
     * new ArrayList before handing it to its own callers.
     */
    private List resource;
    private boolean authorizeOnly;
    private String warning;

    public AuthValidatorResourceListBean(boolean authenticated, boolean authorized, boolean resourceValidation,
                             String username, String credential, List resource,
                             boolean authorizeOnly, String warning) {
        this.authenticated = authenticated;
        this.authorized = authorized;
        this.resourceValidation = resourceValidation;
        this.username = username;
        this.credential = credential;
        this.resource = resource;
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

    public List getResource() {
        return resource;
    }

    public boolean isAuthorizeOnly() {
        return authorizeOnly;
    }

    public String getWarning() {
        return warning;
    }

    /**
     * Masks the credential for logging and leaves out the warning; the list is printed through its
     * own toString.
     */
    public String toString() {
        return "authenticated="+this.authenticated+
               "|authorized="+this.authorized+
               "|resourceValidation="+this.resourceValidation+
               "|username="+this.username+
               "|credential=****"+
               "|resource="+this.resource+
               "|authorizeOnly="+this.authorizeOnly;
    }
}
