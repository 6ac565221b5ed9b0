/*
 * Wraps an error from the underlying security system as an exception carrying both a message and
 * an integer error code. Codes fall into a general group (0, -1 and 100–106) and a password-change
 * group (201–207). The int constructor both stores the code and derives its message from
 * getErrorText. The other two constructors leave the code at Failure.
 */
package zallarex.security.secsystem;

/**
 * Class that maps error codes returned by the underlying security system to
 * exceptions
 */

public class SecSystemException extends Exception {
    
    /*
     * Success code
     */
    public static final int Success                          =  0;
    /*
     * General errors
     */
    public static final int Failure                          = -1;
    public static final int AuthenticationFailed             =  100;
    public static final int ChangePassword                   =  101;
    public static final int RefreshTicket                    =  102;
    public static final int NoServer                         =  103;
    public static final int NotFound                         =  104;
    public static final int NotSupported                     =  105;
    public static final int NotLoggedOn                      =  106;
    /*
     * Errors returned when a password is changed
     */ 
    public static final int PasswordTooShort                 =  201;
    public static final int PasswordHasRepeatedChars         =  202;
    public static final int PasswordHasConsecutiveChars      =  203;
    public static final int PasswordHasProhibitedChars       =  204;
    public static final int PasswordProhibited               =  205;
    public static final int PasswordNeedsSpecialChars        =  206;
    public static final int PasswordChangedToday             =  207;
    /**
     * SecSystemException with the given message.
     */
    public SecSystemException(String msg) {
        // Only the message is set here, so mErrorCode keeps its initial Failure value and
        // getErrorCode returns -1.
        super(msg);
    }

    /**
     * SecSystemException for the given error code.
     */
    public SecSystemException(int errCode) {
        // The message is looked up from the code, for example 101 gives the expired-password text;
        // the code can only be stored after super, which Java requires to run first.
        super(getErrorText(errCode));
        mErrorCode = errCode;
    }

    /**
    * Creates a generic "Operation Failed." exception.
    */
   public SecSystemException() {
       // The code stays Failure, and the message equals what getErrorText(Failure) would produce.
       super("Operation Failed.");
   }

    /**
     * getErrorCode
     */
    public int getErrorCode(){
        return mErrorCode;
    }

    /**
     * getErrorText
     */
    public static String getErrorText(int errCode) {
        String errText;
        // Codes without their own case, such as NotFound (104), NotLoggedOn (106) and 202–204, 206
        // and 207, fall through to default and get the generic failure text.
        switch (errCode) {
            case Success                          :
            errText = "Operation successful.";
            break;
            case AuthenticationFailed             :
            errText = "Authentication failed.";
            break;
            case ChangePassword                   :
            errText = "Your password has expired. You must change it.";
            break;
            case RefreshTicket                    :
            errText = "You need to refresh your login session.";
            break;
            case NoServer                         :
            errText = "Connection to AuthHub server could not be made.";
            break;
            case PasswordTooShort                 :
            errText = "Password too short. Must have at least 8 characters.";
            break;
             case NotSupported                   :
            errText = "This operation is not supported.";
            break;
           case PasswordProhibited               :
            errText = "This password is prohibited. Please select another.";
            break;
            case Failure                          :
            default:
            errText = "Operation Failed.";
        }
        return errText;
    }

    /**
     * Field initializers run after super and before the constructor body, so the assignment in the
     * int constructor overrides this default.
     */
    private int mErrorCode = Failure;
}
