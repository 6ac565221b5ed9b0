package zallarex.security.secsvc;

import zallarex.security.exception.AuthenticationException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.SecurityServiceException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

//

//    INTERFACE     SecUser

//



public interface SecUser
extends Principal {

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  1.  authenticate()

    //

    //  Purpose:    Takes the user credentials and authenticates the user.

    //              An authenticated SecUser is one that has answered the

    //              security question (encoded here as password):

    //

    //              Q: Are you who you claim to be?

    //

    //  Params:     password    (i)  Secret password identifying the relation

    //                                  between the claimed ID and the human

    //                                  who claims it.

    //

    //  Returns:    true        - User authenticated.

    //              false       - Authentication failed.

    //

    //  Throws:     NotLoggedInException    The user is not logged in.

    //              AuthenticationException    User failed authentication check.

    //              SecurityServiceException    User unable to log in for various

    //                                          other reasons.

    //

    //  ------- --- ----- ----------------------------------------------------------

    boolean authenticate (
        String password)
    throws
        NotLoggedInException,
        AuthenticationException,
        SecurityServiceException;


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  2.  authenticate()

    //

    //  Purpose:    Verifies the user based on a factored credential.  The credential

    //              could be a password or it could be some other kind of credential

    //              that represents the user.

    //

    //  Params:     credential  (i)  Credential that verifies the user.

    //

    //  Returns:    true        - User authenticated.

    //              false       - Authentication failed.

    //

    //  Throws:     NotLoggedInException    The user is not logged in.

    //              AuthenticationException    User failed authentication check.

    //              SecurityServiceException    User unable to log in for various

    //                                          other reasons.

    //

    //  ------- --- ----- ----------------------------------------------------------

    boolean authenticate (
        Object credential)
    throws
        NotLoggedInException,
        AuthenticationException,
        SecurityServiceException;


    //

    //  ------- --- ----- -------------------------------------------------------

    //  Method  3.  authenticateProxy()

    //

    //  Purpose:    Invoked to authenticate an internal process.  The input

    //              credential must match the internal credential.

    //

    //  Params:     credIn      (i)  Input credential.

    //

    //  Returns:    ""          - User authenticated.

    //              !""         - Authentication failed.  String is user message

    //                              describing the condition.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public String authenticateProxy ( Object credIn )
    throws
        NotLoggedInException,
        AuthenticationException,
        SecurityServiceException;


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  4.  getCredential()

    //

    //  Purpose:    Returns the factored credential (if any) that represents this

    //              security entity.

    //

    //  Returns:    null        - No authenticated credential present.

    //              credential  - Otherwise.

    //

    //  ------- --- ----- ----------------------------------------------------------

    Object getCredential();


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  5.  getExternalCredential()

    //

    //  Purpose:    Gets the credential that represents this entity (user) to

    //              the outside world.

    //

    //  Returns:    null                    No credential was found.

    //              credential              otherwise.

    //

    //  Throws:     SecurityServiceException    Something happened, which prevented

    //                                          this method from completing the

    //                                          check without error.

    //

    //  ------- --- ----- ----------------------------------------------------------

    Object getExternalCredential( Object hints )
    throws
        zallarex.security.exception.SecurityServiceException;


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  6.  changePassword()

    //

    //  Purpose:    Changes the password for a user.  For security,

    //              the old password must be presented.

    //

    //  Params:     oldPwd      (i)  The current, known password for the user.

    //              newPwd      (i)  The password to supplant the old.

    //

    //  Throws:     NotLoggedInException    The user is not logged in.

    //              SecurityServiceException    The password could not be

    //                                          changed.

    //

    //  ------- --- ----- ----------------------------------------------------------

    void changePassword (
        String oldPwd,
        String newPwd)
    throws
        NotLoggedInException,
        SecurityServiceException;


    // ------- --- ----- ----------------------------------------------------------

    //  Method  7.  getProfile()

    //

    //  Purpose:    Returns a Hashtable containing the attributes maintained for

    //              this user.

    //

    //  Params:     (none)

    //

    //  Returns:    Hashtable   The attributes of the user.

    //

    //  Throws:     SecurityServiceException

    //

    // ------- --- ----- ----------------------------------------------------------

    Hashtable getProfile (
        ) throws zallarex.security.exception.SecurityServiceException;


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  8.  getPermissions()

    //

    //  Purpose:    Returns the permissions that the caller has.  Here, the caller

    //              is assumed to be the entity represented by the URL object

    //              specified.

    //

    //  Throws:     NotLoggedInException    The user is not logged in.

    //              SecurityServiceException    The permissions could not be

    //                                          determined.

    //

    //  ------- --- ----- ----------------------------------------------------------

    Enumeration getPermissions(String url)
    throws
        NotLoggedInException,
        SecurityServiceException;


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  9.  debugHashCode()

    //

    //  Purpose:    Lists out the user info and allows the caller to

    //              verify the hash code.

    //

    //  ------- --- ----- ----------------------------------------------------------

    int debugHashCode(
        );

    /**
     * Unlike getProfile(), this declares no checked exception, so an implementation can report
     * failure only through its return value or an unchecked exception.
     */
    Hashtable getLoginInfo();

}
