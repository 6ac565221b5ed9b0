package zallarex.lamlclnt;

/**
 * The LAML Exception is thrown by the LAML Client Libraries when a problem occures that cant be handled by the caller
 * and therefore should try and gracefully exit.
 */
public class LAMLException extends Exception {

	/**
	 * Default Creation - sets no message details.
	 */
	public LAMLException() {
		super();
	}

	/**
	 * Creates an exception by passing a detail message string.
	 * 
	 * @param msg
	 *            the exception message string
	 */
	public LAMLException(String msg) {
		super(msg);
	}

}
