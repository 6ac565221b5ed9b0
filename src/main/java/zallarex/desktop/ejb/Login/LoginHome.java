/*
 * Home interface through which remote clients obtain a Login bean for authentication and
 * permission checks.
 */
package zallarex.desktop.ejb.Login;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LoginHome extends EJBHome {

  /**
   * Creates an enterprise bean.
   */
  public LoginRemote create()
    throws CreateException, RemoteException;

}
