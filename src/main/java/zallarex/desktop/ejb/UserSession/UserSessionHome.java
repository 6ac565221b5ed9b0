package zallarex.desktop.ejb.UserSession;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * This home will be used to lookup the user session ejb.
 */
public interface UserSessionHome extends EJBHome {
	UserSessionRemote create(String appId) throws CreateException,
			RemoteException;
}
