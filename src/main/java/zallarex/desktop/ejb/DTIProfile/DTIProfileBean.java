/*
 * A session bean that lets a remote caller check a user ID and password against the WebLogic
 * realm. signOn logs the current server-side user and delegates to validateUser. It wraps any
 * failure, including a rejected pair, in a RemoteException that keeps the original as its cause.
 */
package zallarex.desktop.ejb.DTIProfile;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import weblogic.security.acl.Realm;
import weblogic.security.acl.Security;

public class DTIProfileBean implements SessionBean 
{

public void setSessionContext( SessionContext session_context) 
                              throws RemoteException
{
  ctx = session_context;
}
  
public void ejbActivate() throws RemoteException{};
public void ejbPassivate() throws RemoteException{};
public void ejbRemove() throws RemoteException{};
public void ejbCreate() throws CreateException, RemoteException {};

public long signOn(String userID, String password) throws RemoteException
{
  System.out.println("DTIProfile.signOn:" + Security.getCurrentUser().toString());
 
  try
  {
    // Returns 1 on success; nothing else is returned, because every failure path throws.
    return validateUser(userID,password);
  }
  catch (Exception vEx)
  {
    throw new RemoteException("Caught Exception in signOn. Error [" 
                              + vEx.toString() 
                              + "]",
                              vEx);
  }
}

private long validateUser(String userID,String password) 
                          throws Exception
{
  // The server's realm checks the pair: its file realm (system/system) and the security service
  if(Realm.authenticate(Security.getUserInfo(userID, password)) != null)
    return (1);
  
  // Reached only when the realm returns no user; signOn turns this into a RemoteException.
  throw new Exception("Invalid User/Passwd");
}


private SessionContext ctx   =null;

}
