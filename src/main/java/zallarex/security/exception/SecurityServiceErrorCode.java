package zallarex.security.exception;

// ---------------------------------------------------------------------------------
/**
 * This interface defines task-oriented error codes for the SecurityServer.
 */
public interface SecurityServiceErrorCode
{
	/** Success */
	public static final int Success				= 0;
	/** General failure */
	public static final int Failure				= -1;

	/** Authentication failure */
	public static final int AuthenticationFailed		= 101;
	/** User disabled */
	public static final int UserDisabled				= 102;
	/** User not in valid status to allow for login */
	public static final int InvalidStatusForLogin		= 103;
	/** Password change required */
	public static final int ChangePassword		       	= 104;
	/** Refresh ticket */
	public static final int RefreshTicket				= 105;

	/** Password proposed is too short */
	public static final int PasswordTooShort			= 201;
	/** Password proposed has repeated characters */
	public static final int PasswordHasRepeatedChars		= 202;
	/** Password proposed has consecutive characters */
	public static final int PasswordHasConsecutiveChars	= 203;
	/** Password proposed has prohibited characters */
	public static final int PasswordHasProhibitedChars	= 204;
	/** Password is prohibited */
	public static final int PasswordProhibited			= 205;
	/** Password does not contain enough special characters */
	public static final int PasswordNeedsSpecialChars		= 206;
	/** Password was already changed today (by this user) */
	public static final int PasswordChangedToday			= 207;
	/** Repeated password */
	public static final int PasswordUsed = 208;

	/**
	 * Fixed return status for permission denied, or unknown error
	 * this should be eliminated for a task-oriented interface
	 */
	public static final int PermissionDenied			= 209;
}
