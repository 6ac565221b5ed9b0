package zallarex.security.siteminder;

import zallarex.security.secsvc.SecUser;
import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemCredential;

import java.security.Principal;
import java.util.Vector;

import netegrity.siteminder.javaagent.SessionDef;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Encapsulates a protected resource
 * along with methods to check if an action may be performed
 */

public class SMinderAuthorization implements SecSystemAuthorization {
	static Category cat = Category.getInstance(SMinderAuthorization.class.getName());
	static {
		//Initialize if needed
		if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			cat.getRoot().setPriority(Priority.WARN);
        }
	}
	//Id of this resource
	private String mResourceName = null;
	//Session used for sminder communication. We need an instance of this
	//class to get authorization
	private SMinderSession mSession = null;

	SMinderAuthorization(String resourceName, SMinderSession sessionObj) {
		mResourceName = resourceName.trim();
		mSession = sessionObj;
	}

	/**
	 * Returns the resource that this object represents
	 */
	public String getId() {
		return mResourceName;
	}

	/**
	 * Not supported
	 */
	public void addPrivilege(Principal principal, String attrData) {
		cat.error("SMinderAuthorization.addPrivilege() called. Throwing runtime exception.");
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true if the user is allowed the privilege
	 */
	public boolean checkAccess(Principal principal, String privData) {
		String prnId = principal.getName();
		cat.debug(mResourceName + ".checkAccess(" + prnId	+ ", "+ privData + ")");
		privData = privData.trim();
		//Check argument types.
		if (!(principal instanceof SecUser)) {
			cat.info(principal.toString() + " not an instance of SecUser");
			return false;
		}

		SecUser secUser = (SecUser) principal;
			
		SecSystemCredential cred = (SecSystemCredential) secUser.getCredential();
		if (cred == null) {
			cat.info("checkAccess() returning false because the user " + prnId + " is not logged in !!!");
			return false;
		}
		SessionDef sd = ((SMinderTicket) cred).getSessionDef();
		return mSession.authorize(sd, mResourceName, privData);
	}

	public Vector getPrivileges(Principal user) {
		return null;
	}

}
