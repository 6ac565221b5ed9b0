/*
 * Home interface through which remote clients obtain a profile bean to call signOn.
 */
package zallarex.desktop.ejb.DTIProfile;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DTIProfileHome extends EJBHome {
    /**
     * Creates an enterprise bean.
     */
    public DTIProfileRemote create() throws CreateException, RemoteException;
}
