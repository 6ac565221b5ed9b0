/*
 * Adapts a SecUser to WebLogic's User type, so the same principal can serve both APIs; WLGroup
 * builds on it for groups. The constructor hands the wrapped user's name to the User superclass
 * and keeps the SecUser. Every SecUser method then forwards to it and returns its result or
 * exception unchanged, except getMenuHierarchy.
 */
package zallarex.security.weblogic61;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsvc.SecUser;

import java.util.Enumeration;
import java.util.Hashtable;

import weblogic.security.acl.User;

/**
 * This class wraps the SecUser in a WebLogic User.
 */

public class WLUser extends User implements SecUser {

    /**
     * The WebLogic name is read from the wrapped user's getName once, here; a null user throws
     * NullPointerException before any field is set.
     */
    public WLUser( SecUser user) {
        super( user.getName());
        mUser = user;
    }

    public SecUser getUser() {
        return mUser;
    }

    public boolean authenticate( String passwd) throws NotLoggedInException, AuthenticationException, SecurityServiceException {
        return mUser.authenticate( passwd);
    }

    public boolean authenticate(Object credential) throws NotLoggedInException, AuthenticationException, SecurityServiceException {
        return mUser.authenticate( credential);
    }
    public String authenticateProxy(Object credential) throws NotLoggedInException, AuthenticationException, SecurityServiceException {
        return mUser.authenticateProxy( credential);
    }
    public Object getCredential() {
        return mUser.getCredential();
    }
    public Object getExternalCredential(Object externalSystem) throws SecurityServiceException {
        return mUser.getExternalCredential( externalSystem);
    }
    public Enumeration getPermissions( String aclName) throws NotLoggedInException, SecurityServiceException {
        return mUser.getPermissions( aclName);
    }
    public void changePassword(String oldPassword, String newPassword) throws NotLoggedInException, SecurityServiceException {
        mUser.changePassword( oldPassword, newPassword);
    }
    public Hashtable getProfile() throws SecurityServiceException {
        return mUser.getProfile();
    }

    public Hashtable getLoginInfo() {
        return mUser.getLoginInfo();
    }

    /**
     * Unlike the other SecUser methods, this never consults the wrapped user, so callers always
     * get null and must handle it.
     */
    public Hashtable getMenuHierarchy() {
        return null;
    }

    public int debugHashCode() {
        return mUser.debugHashCode();
    }

    /**
     * Set only by the constructor and read by each forwarding method.
     */
    private SecUser mUser;

}
