/*
 * Signs a user on through a remote DTIProfile EJB, which is looked up by JNDI name from the
 * supplied InitialContext on first use and cached for later calls. signOn retries after
 * RemoteException failures with a fixed delay, up to the configured attempt count.
 */
package zallarex.desktop.client;

import zallarex.desktop.ejb.DTIProfile.DTIProfileHome;
import zallarex.desktop.ejb.DTIProfile.DTIProfileRemote;

import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class DTIProfileAccessObject
{
  private InitialContext initCtx = null;
  private DTIProfileRemote dtiProfile = null;
  private int retryDelay = 5000;
  private int numberOfRetries = 1;

  public DTIProfileAccessObject(InitialContext initCtxIp)
  {
    initCtx = initCtxIp;
  }
 
  public long signOn(String userID, String password) throws Exception 
  {
     long value = 0;
     int counter = 0;
     try
     {
        // With numberOfRetries 1 the first RemoteException is rethrown at once; with 3 and a 5000
        // ms delay it makes up to three attempts with two sleeps.
        do {
          counter ++;
          try {
            if (dtiProfile == null) bind();
            value = dtiProfile.signOn(userID, password);
            break;
          } catch( RemoteException e)
          {
              // retry after a delay until the retry count is used up
              if ( counter < numberOfRetries)
              {
                  Thread.currentThread().sleep(retryDelay);
              }
              else
              {
                  throw e;
              }
          } 
        }
        while ( true );
     }
     catch (Exception err)
     {
        // Every failure, including lookup errors from bind, is rewrapped carrying only its text.
        throw new Exception("Caught Exception in dtiProfile.signOn" + err.toString());
     }    

     return value;
  }

  void bind() throws Exception
  {
     Object obj = initCtx.lookup("ZallaRex.desktop.DTIProfile");
     DTIProfileHome dtiProfileHome = (DTIProfileHome) PortableRemoteObject.narrow(obj, 
                                     DTIProfileHome.class);
     dtiProfile = dtiProfileHome.create();
  }

  public int getRetryInterval()
  {
      return  retryDelay;
  }
  public int getRetryNumber()
  {
      return  numberOfRetries;
  }
  public void setRetryInterval(int delay)
  {
      retryDelay = delay;
  }
  public void setRetryNumber(int num)
  {
      numberOfRetries = num;
  }


}
