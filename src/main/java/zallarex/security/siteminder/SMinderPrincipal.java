package zallarex.security.siteminder;

import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Encapsulates a principal when Siteminder is not available
 */
public class SMinderPrincipal implements SecSystemPrincipal {
	static Category cat = Category.getInstance(SMinderPrincipal.class.getName());
	static {
		//Initialize if needed
		if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			cat.getRoot().setPriority(Priority.WARN);
        }
	}
	//Id for the user
	private String uid;
	//Profile for this user
	private Hashtable profile;
	private SMinderTicket mTicket = null;

	SMinderPrincipal(String uid, Vector groupsV) {
		this.uid = uid;
		profile = new Hashtable();
	}

	/**
	 * Returns the user id for this Principal
	 */
	public String getId() {
		return uid;
	}

	/**
	 * Returns the groups this user belongs to. Hack: Sminder is unavailable. We don't know groups.
	 * Return empty Vector
	 */
	Vector getGroups() {
		return new Vector();
	}

	/**
	 * Returns an empty profile
	 */
	public Hashtable getProfile() {
		return profile;
	}


	/**
	 * Changing the password is not supported.
	 */
	public void changePassword(String oldPassword, String newPassword) throws SecSystemException {
		throw new SecSystemException("Not supported.");
	}

}
