/*
 * Success and failure counters for one login key; Serializable, so copied maps holding them can be
 * serialized.
 */
package zallarex.security.statistics;

import java.io.Serializable;

public class StatusObject implements Serializable {
	private int success = 0;
    	private int fail = 0;

	public void increaseSuccess() {
		success ++;
	}

	public void increaseFail() {
		fail ++;
	}

	public int getSuccessfulAttempts() {
		return success;
	}

	public int getFailAttempts() {
		return fail;
	}
}
