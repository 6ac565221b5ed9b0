package zallarex.security.exception;

import java.io.Serializable;

/**
 * A non-fatal counterpart of SecSvcException. It is not a Throwable; it only
 * carries a warning message.
 */

public class SecSvcWarning implements Serializable {
	/**
	 * May be null; toString and getMessage then return null.
	 */
	private String msg;

	public SecSvcWarning(String msg) {
		this.msg = msg;
	}
	public String toString() {
		return msg;
	}
	public String getMessage() {
		// Delegates to toString, so a subclass overriding toString changes the message too.
		return toString();
	}
}
