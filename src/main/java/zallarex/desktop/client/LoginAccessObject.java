package zallarex.desktop.client;

import zallarex.desktop.ejb.Login.LoginHome;
import zallarex.desktop.ejb.Login.LoginRemote;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.NotLoggedOn;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcRuntimeException;
import zallarex.security.secsvc.AuthenticationResponse;
import zallarex.security.secsvc.AuthorizationResponse;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * This class is the primary object used to access the <code>Login</code> session bean.  It can be used
 * by clients wishing to authenticate users and check for their permission to access resources.
 *
 * <p>
 *
 * Logging capabilities are provided by log4j.  This object uses a category named after this class.
 * If no appender has been configured on the root category when this class is loaded,
 * <code>BasicConfigurator.configure()</code> is called and the root priority is set to WARN.
 *
 * <p>
 *
 * <b>Here is a summary of the steps necessary to call a method on the <code>LoginAccessObject</code> class:</b><BR>
 * <UL>
 * <LI>Construct a JNDI context for the <code>Login</code> session bean using your <code>Properties</code> object</LI>
 * <LI>Configure the retryDelay and numberOfRetries parameters using <code>setRetryInterval()</code> and <code>setRetryNumber()</code>
 *   methods respectively</LI>
 *	<LI>Call one of the methods available which access the appropriate session bean method</LI>
 * <LI>If an exception is thrown, decide if the user should be given a message or notified by other means</LI>
 * </UL>
 *
 * When this object is finalized, the <code>LoginRemote.remove()</code> method is called on the
 * <code>LoginRemote</code> object and the JNDI context is closed.
 *
 */
public class LoginAccessObject {

	  /**
	   * The category is named after this class, so its log level can be set apart from the rest of
	   * the application.
	   */
	  static Category cat = Category.getInstance(LoginAccessObject.class.getName());

	  static {
		// Runs once when the class loads. Console logging is added only if nothing has configured
		// the root category yet, so an application's own appenders are kept and none are added
		// twice.
		if(!cat.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			cat.getRoot().setPriority(Priority.WARN);
		}
	  }

  // The JNDI context set up by the parent application
  private InitialContext initCtx = null;

  // The JNDI context environment which should have been sent as a parameter when this object was created
  private Hashtable ctxEnv = null;

  // The LoginHome remote interface
  private LoginHome loginHome;

  // The LoginRemote remote interface
  private LoginRemote login = null;

  // These parameters control the delay between attempts and the number of attempts on remote failures
  private int retryDelay = 5000;
  /**
   * numberOfRetries counts total attempts, including the first. With the defaults a failing call
   * is made twice, with one 5000 ms sleep between. A value of 1 or less gives a single attempt and
   * no sleep.
   */
  private int numberOfRetries = 2;


  /**
   * Constructs an object from an <code>InitialContext</code> argument which is used to look up the
   * LoginHome remote interface and create the LoginRemote instance used by your EJB client or 
   * servlet.
   *
   * @param ctx -- <code>InitialContext</code>
   */
  public LoginAccessObject(InitialContext ctx) throws GFISystemException {
    super();
    try {
	this.initCtx = ctx;
	// The environment is kept so bind() can build a new context after unbind() has closed this one
	// and set initCtx to null.
	this.ctxEnv = ctx.getEnvironment();
	// Binding happens here rather than on first use, so a missing naming entry or bean fails at
	// construction as a GFISystemException.
	bind();
    } 
    catch(NamingException exc) {
	cat.error("LoginAccessObject() got exception: ", exc);
	throw new GFISystemException(1,exc.toString(),2, false);
    } 
    catch(RemoteException exc) {
	cat.error("LoginAccessObject() got exception: ", exc);
	throw new GFISystemException(1,exc.toString(),2, false);
    }
  }

  /**
   * Validates the credentials of a user through the <code>Login</code> session bean, retrying
   * on remote failures.
   *
   * @param userId -- <code>String</code>
   * @param credStr -- <code>String</code>
   * @return <code>AuthenticationResponse</code>
   * @exception SecSvcException
   * @exception GFISystemException
   */
  public AuthenticationResponse validateCredentials( String userId, String credStr ) throws SecSvcException, GFISystemException {
    AuthenticationResponse  retVal = null;
    int counter = 0;

    // Each pass either breaks with the bean's result or throws. Only a RemoteException, including
    // one from a failed bind(), leads to another pass.
    while( true ) {
      counter++;
      try {
	if(login == null) {
		cat.info("Login session is null");
		bind();
	}
	retVal = login.validateCredentials(userId, credStr);
	cat.info("Validated " + userId);
	break;
      } catch(RemoteException exc) {
        cat.error("validateCredentials() got exception: ", exc);

	// counter is incremented before the attempt, so it already includes the call that just failed.
	if(counter < numberOfRetries) {
	  try { Thread.currentThread().sleep(retryDelay); } catch(InterruptedException exc2) {
	    Thread.currentThread().interrupt();
	    throw new GFISystemException(1,exc.toString(),2, false);
	  }
	  // Dropping both the session and the context makes the next pass look the bean up again
	  // instead of reusing a broken reference.
	  unbind();
	  cat.info("Retrying validateCredentials()...");
	} else {
          throw new GFISystemException(1,exc.toString(),2, false);
	} // if-then 
      } catch(SecSvcRuntimeException exc3) {
	// Security-service errors are not retried. A wrapped SecSvcException is rethrown unchanged,
	// and any other cause is wrapped in a new SecSvcException.
	cat.error("validateCredentials() got SecSvcRuntimeException: ", exc3);
	if( exc3.getRootCause() != null && exc3.getRootCause() instanceof SecSvcException ) {
	  throw((SecSvcException)exc3.getRootCause());
	} else {
	  throw new SecSvcException(exc3);
	} // if-then-else
      } // try-catch
    } // while    

    return retVal;
  }

  /**
   * Logs a user in through the <code>Login</code> session bean, retrying on remote failures.
   *
   * @param userId -- <code>String</code>
   * @param pwd -- <code>String</code>
   * @return <code>AuthenticationResponse</code>
   * @exception SecSvcException
   * @exception GFISystemException
   */
  public AuthenticationResponse login( String userId, String pwd ) throws SecSvcException, GFISystemException {
    int counter = 0;
    AuthenticationResponse retVal = null;

    while( true ) {
      counter++;
      try {
	    if(login == null) bind();
	    retVal = login.login(userId, pwd);
        break;
      } 
      catch(RemoteException exc) {
	    cat.error("login() got exception: ", exc);

	    if(counter < numberOfRetries) {
	      try { Thread.currentThread().sleep(retryDelay); } catch(InterruptedException exc2) {
	        Thread.currentThread().interrupt();
	        throw new GFISystemException(1,exc.toString(),2, false);
	      }
	      unbind();
	      cat.info("Retrying login()...");
	    } else {
	        throw new GFISystemException(1,exc.toString(),2, false);
	    } // if-then
      } catch(SecSvcRuntimeException exc3) {
	    cat.error("login() got SecSvcRuntimeException: ", exc3);
	
	    if( exc3.getRootCause() != null && exc3.getRootCause() instanceof SecSvcException ) {
	        throw((SecSvcException)exc3.getRootCause());
	    } else {
	        throw new SecSvcException(exc3);
	    } // if-then-else
      } // try-catch
    } // while    

    return retVal;
  }

  /**
   * Checks whether the given actions are permitted on a resource, retrying on remote failures.
   *
   * @param resourceId -- <code>String</code>
   * @param actionId -- <code>String</code>
   * @return <code>AuthorizationResponse</code>
   * @exception SecSvcException
   * @exception GFISystemException
   */
  public AuthorizationResponse checkPermission(String resourceId, String actionId) throws SecSvcException, GFISystemException {
    AuthorizationResponse   retValue = null;
    int counter = 0;

    while( true ) {
      counter++;

      // Default to no authorization
      retValue = new AuthorizationResponse(null, false, false);

      try {
	    if(login == null) bind();
        retValue = login.checkPermission(resourceId, actionId);
        break;
      } 
      catch(RemoteException exc) {
	    cat.error("checkPermission() got exception: ", exc);	
        if(counter < numberOfRetries) {
	      try { Thread.currentThread().sleep(retryDelay); } catch(InterruptedException exc2) {
	        Thread.currentThread().interrupt();
	        throw new GFISystemException(1,exc.toString(),2, false);
	      }
	      unbind();
	      cat.info("Retrying checkPermission()...");
        } else {
	        throw new GFISystemException(1,exc.toString(),2, false);
	    } // if-then
      } catch(SecSvcRuntimeException exc3) {
	    cat.error("checkPermission() got SecSvcRuntimeException: ", exc3);
	
	    if( exc3.getRootCause() != null && exc3.getRootCause() instanceof SecSvcException ) {
	        throw((SecSvcException)exc3.getRootCause());
	    } else {
	        throw new SecSvcException(exc3);
	    } // if-then-else
      } // try-catch
    } // while  

    return retValue;  
  }

  /**
   * Checks whether the given actions are permitted on a resource through the bean's
   * <code>checkPermissionAlive()</code> method, retrying on remote failures.
   *
   * @param resourceId -- <code>String</code>
   * @param actionId -- <code>String</code>
   * @return <code>AuthorizationResponse</code>
   */
  public AuthorizationResponse checkPermissionAlive(String resourceId, String actionId) throws SecSvcException, GFISystemException {
    AuthorizationResponse   retValue = null;
    int counter = 0;

    while( true ) {
      counter++;

      // Default to no authorization
      retValue = new AuthorizationResponse(null, false, false);

      try {
	    if(login == null) bind();
        retValue = login.checkPermissionAlive(resourceId, actionId);
        break;
      } 
      catch(RemoteException exc) {
	    cat.error("checkPermissionAlive() got exception: ", exc);	
        if(counter < numberOfRetries) {
	      try { Thread.currentThread().sleep(retryDelay); } catch(InterruptedException exc2) {
	        Thread.currentThread().interrupt();
	        throw new GFISystemException(1,exc.toString(),2, false);
	      }
	      unbind();
	      cat.info("Retrying checkPermissionAlive()...");
        } else {
	        throw new GFISystemException(1,exc.toString(),2, false);
	    } // if-then
      } catch(SecSvcRuntimeException exc3) {
	    cat.error("checkPermissionAlive() got SecSvcRuntimeException: ", exc3);
	
	    if( exc3.getRootCause() != null && exc3.getRootCause() instanceof SecSvcException ) {
	        throw((SecSvcException)exc3.getRootCause());
	    } else {
	        throw new SecSvcException(exc3);
	    } // if-then-else
      } // try-catch
    } // while  

    return retValue;  
  }

  /**
   * Logs the user out through the <code>Login</code> session bean, retrying on remote failures.
   *
   * @exception NotLoggedOn
   * @exception SecSvcException
   * @exception GFISystemException
   */
  public void logout() throws NotLoggedOn, SecSvcException, GFISystemException {
    int counter = 0;

    while( true ) {
      counter++;
      try {
	    if(login == null) bind();
	    login.logout();
	    break;
      } 
      catch(RemoteException exc) {
	    cat.error("logout() got exception: ", exc);
	
	    if(counter < numberOfRetries) {
	      try { Thread.currentThread().sleep(retryDelay); } catch(InterruptedException exc2) {
	        Thread.currentThread().interrupt();
	        throw new GFISystemException(1,exc.toString(),2, false);
	      }
	      unbind();
	      cat.info("Retrying logout()...");
	    } else {
	        throw new GFISystemException(1,exc.toString(),2, false);
	    } // if-then
      } catch(SecSvcRuntimeException exc3) {
	    cat.error("bind() got SecSvcRuntimeException: ", exc3);
	
	    if( exc3.getRootCause() != null && exc3.getRootCause() instanceof SecSvcException ) {
	        throw((SecSvcException)exc3.getRootCause());
	    } else {
	        throw new SecSvcException(exc3);
	    } // if-then-else
      } // try-catch
    } // while  
  }

  // Look up the LoginHome reference and create the LoginRemote instance
  void bind() throws RemoteException {
    String loginJndiName = "ZallaRexOpen.desktop.Login";  

    try {
      // initCtx is null after unbind(), so the context is rebuilt from the environment saved by
      // the constructor.
      if(initCtx == null) {
	    initCtx = new InitialContext(ctxEnv);
      }
			
      Object obj = initCtx.lookup(loginJndiName);
      loginHome = (LoginHome) PortableRemoteObject.narrow(obj, LoginHome.class);
      cat.info("Bound to LoginHome");
      login = loginHome.create();
      cat.info("Login created");
    } 
    catch(NamingException exc) {
      cat.error("LoginAccessObject.bind():\n\t", exc);
      // Naming and create failures become RemoteException so the callers' retry loops treat a
      // failed bind like a failed remote call.
      throw new RemoteException("JNDI lookup failed for " + loginJndiName);
    } 
    catch(CreateException exc) {
      cat.error("LoginAccessObject.bind():\n\t", exc);
      throw new RemoteException("Could not create LoginBean:\n\t" + exc);
    } 
  }

  InitialContext getCtx() {
    return initCtx;
  }

  // Remove the LoginRemote reference and close the initCtx
  void unbind() {
    if(login != null) {
      try {
	login.remove();
      } catch(Exception exc) {
        cat.error("LoginAccessObject.unbind() got Exception: ", exc);
      } finally {
	// This is cleared even when remove() fails, so the next call always binds again.
	login = null;
      } // try - catch - finally
    } // if
    // If close() throws, initCtx keeps the old context and bind() will reuse it. When initCtx is
    // already null, the resulting NullPointerException is swallowed, so a second unbind() has no
    // further effect.
    try {
      initCtx.close();
      initCtx = null;
    } catch(Exception exc) {}
  }

  /**
   * Call the unbind method if object is no longer referenced.
   *
   */
  protected void finalize() {
    // This releases the bean session and the context when the object is collected. unbind() lets
    // no Exception out, so finalization is not cut short.
    unbind();
  }


	/**
	 * Gets the retry interval used by the subsequent service invocation attempts.<p>
	 *
	 * @return int <code>retryDelay</code>
	 */
  public int getRetryInterval() {
    return retryDelay;
  }


	/**
	 * Gets the maximum number of attempts to contact the service during a failure.<p>
	 *
	 * @return int <code>numberOfRetries</code> 
	 */
  public int getRetryNumber() {
    return numberOfRetries;
  }


	/**
	 * Sets the retry interval used by the subsequent service invocation attempts.<p>
	 *
	 */
  public void setRetryInterval(int retryDelay) {
    // The value goes straight to Thread.sleep, which throws IllegalArgumentException for a
    // negative value. The retry loops catch only InterruptedException, so that error would escape
    // from the calling method.
    this.retryDelay = retryDelay;
  }


	/**
	 * Sets the maximum number of attempts to contact the service during a failure.<p>
	 *
	 */
  public void setRetryNumber(int numberOfRetries) {
    // This takes effect on the next call. A value of 1 or less turns retrying off.
    this.numberOfRetries = numberOfRetries;
  }
}
