/*
 * Remote view of the profile bean, exposing only the user ID and password check.
 */
package zallarex.desktop.ejb.DTIProfile;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DTIProfileRemote extends EJBObject
{
    long signOn(String userID, String password) throws RemoteException;
}
