/*
 * Resolves security service, session and credential implementations by reading class names from
 * configuration and creating them reflectively, and keeps per-thread authentication and
 * authorization results. A service request by application class falls back to the default service,
 * which names a service whose class is then loaded and instantiated. The session and credential
 * classes are looked up once and cached in static fields. Results are stored in ThreadLocal slots
 * that callers set and later read back, while one owner credential is shared by all threads.
 */
package zallarex.security.secsvc;

import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemSession;
import zallarex.security.util.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class SecurityServiceFactory
{

	static Category cat = Category.getInstance( SecurityServiceFactory.class.getName());
    /**
     * Sets up basic console logging only when the root category has no appenders, so a
     * configuration made elsewhere is kept; the WARN priority then hides the debug messages logged
     * here.
     */
    static
    {
    	if ( !Category.getRoot().getAllAppenders().hasMoreElements() )
    	{
    		BasicConfigurator.configure ();
    		Category.getRoot().setPriority( Priority.WARN );
    	}
    }

    /**
     * Created on first use by whichever static method runs first, and shared by all of them
     * afterwards.
     */
    private static Config mConfig = null;
    /**
     * Stays null until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    private static Constructor credentialClassConstructor = null;
    private static Class sessionClass = null;

    private SecurityServiceFactory() {}

   /**
     * Returns the default security Service as defined by config entry
     * defaultService.
     *
     * @throws zallarex.security.exception.SecurityServiceException Unknown Error.
     *
     */
    public static SecurityService getSecurityService()
                 throws SecurityServiceException
    {
        cat.debug ( "Entering getSecurityService()" );
        // The value of this property is a service name, not a class name; it is resolved further
        // by getSecurityService(String).
        String propName = "security.defaultService";
        if ( mConfig == null )
            mConfig = new Config ();
        String serviceName = mConfig.getString ( propName );

        if ( serviceName == null )
        {
            cat.error ( "No default service: Property " + propName + " not set" );
            throw new SecurityServiceException ( "No default service: Property " + propName + " not set" );
        }
        SecurityService retSecSvc = getSecurityService ( serviceName );
        cat.debug ( "Leaving getSecurityService()" );
        return retSecSvc;
    }


   /**
     * Returns the security Service configured under the given service name.
     *
     * @throws zallarex.security.exception.SecurityServiceException Unknown Error.
     *
     */
    public static SecurityService getSecurityService( String serviceName )
                 throws SecurityServiceException
    {
        cat.debug ( "Entering getSecurityService(" + serviceName + ")" );
        String propName = "security.serviceName.";
        if ( mConfig == null )
            mConfig = new Config ();
        // A null result means no class is configured for this service name, which is reported as
        // an invalid service name.
        String serviceClassName = mConfig.getPropertyName ( serviceName, propName );

        if ( serviceClassName == null )
        {
            cat.error ( "Invalid service name " + serviceName + ": Property " + propName + " not set for "
                      + serviceName );
            throw new SecurityServiceException ( "Invalid service name " + serviceName + ": Property " + propName + " not set for "
                                               + serviceName );
        }
        // Each call creates a new service instance; services are not cached.
        SecurityService retSecSvc = initService ( serviceClassName );
        cat.debug ( "Leaving getSecurityService(" + serviceName + ")" );
        return retSecSvc;
    }

    /**
     * Returns the security service assigned to an application. This call may
     * return the default security Service.
     *
     * @param appClass Class of the application we are requesting service for.
     *
     * @throws zallarex.security.exception.SecurityServiceException Unknown Error.
     *
     */
    public static SecurityService getSecurityService( Class appClass )
                 throws SecurityServiceException
    {
        cat.debug ( "Entering getSecurityService(" + appClass.getName() + ")" );
        // The key is built from the fully qualified class name, so for an application class
        // a.b.App the property read is "security.assign.a.b.App".
        String propName = "security.assign." + appClass.getName();
        if ( mConfig == null )
            mConfig = new Config ();
        String serviceName = mConfig.getString ( propName );

        // Without an assignment the default service is returned, which throws if
        // security.defaultService is also unset.
        if ( serviceName == null )
            return getSecurityService ();

        SecurityService retSecSvc = getSecurityService ( serviceName );
        cat.debug ( "Leaving getSecurityService(" + appClass.getName() + ")" );
        return retSecSvc;
    }

    /**
     * The class must have an accessible no-argument constructor. Any failure, whether the class is
     * missing, construction fails or the object is not a SecurityService, is wrapped in
     * SecurityServiceException.
     */
    static SecurityService initService( String serviceClassName )
                 throws SecurityServiceException
    {
        try
        {
        	Class clazz = Class.forName( serviceClassName );
        	return (SecurityService) clazz.newInstance();
        }
        catch( Exception e)
        {
            throw new SecurityServiceException( e );
        }
    }


    /**
     * Returns an instance of the underlying security system specific
     * implementation of a SecSyetemSession object.
     *
     * @return A <code>SecSystemSession</code> object.
     * @throws zallarex.security.exception.SecurityServiceException
     */

    public static SecSystemSession createSecSystemSession()
                 throws SecurityServiceException
    {
        cat.debug ( "Entering createSecSystemSession()" );
        // If the property is absent or names a class that cannot be loaded, the error is wrapped
        // and sessionClass stays null, so the next call tries again.
        if ( sessionClass == null )
        {
            try
            {
                if ( mConfig == null )
                    mConfig = new Config ();
                String sessionClassName = mConfig.getString ( "security.sessionClass" );
                sessionClass = Class.forName( sessionClassName );
            }
            catch (Exception e)
            {
                throw new SecurityServiceException ( e );
            }
        }

        try
        {
            // A fresh session is created on every call; only the class is cached.
            SecSystemSession retSecSession = (SecSystemSession)sessionClass.newInstance();
            cat.debug ( "Leaving createSecSystemSession()" );
            return retSecSession;
        } catch( Exception e)
        {
            throw new SecurityServiceException( e );
        }
    }

    /**
     * Returns an instance of the underlying security system specific
     * implementation of a SecSystemCredential object.
     *
     * @return A <code>SecSystemCredential</code>object.
     * @throws zallarex.security.exception.SecurityServiceException
     */
    public static SecSystemCredential createSecSystemCredential( String credStr )
                 throws SecSystemException,
                        SecurityServiceException
    {
        cat.debug ( "Entering createSecSystemCredential()" );
        // The credential class must declare a constructor taking a single String, which is what
        // createSecSystemCredential uses to turn a ticket string back into a credential.
        if ( credentialClassConstructor == null )
        {
            try {
                if ( mConfig == null )
                    mConfig = new Config ();
                String credentialClassName = mConfig.getString ( "security.credentialClass" );
                Class clazz = Class.forName( credentialClassName );
		        Class[] paramList = new Class[1];
		        paramList[0] = String.class;
		        credentialClassConstructor = clazz.getDeclaredConstructor(paramList);
               }
            catch (Exception e)
            {
                throw new SecurityServiceException ( e );
            }
        }

        try
        {
                // The one-element String array serves directly as the constructor's argument
                // array, since a String[] is an Object[].
                String[] params = new String[1];
                params[0] = credStr;
                SecSystemCredential retCred = (SecSystemCredential)credentialClassConstructor.newInstance( params );
                cat.debug ( "Leaving createSecSystemCredential()" );
                return retCred;
         }
        catch(InvocationTargetException e)
        {
            // The credential constructor's own exception is unwrapped and rethrown. SecUserImpl
            // treats that SecSystemException as "not a ticket". A cause of any other type (such as
            // NumberFormatException) is rethrown as a SecSystemException, so it means the same.
            if ( e.getTargetException() instanceof SecSystemException )
                throw ( SecSystemException )e.getTargetException();
            throw new SecSystemException( e.getTargetException().toString() );
        }
        catch( Exception e)
        {
            // Reflection failures such as an inaccessible constructor end up here as
            // SecurityServiceException, not SecSystemException. SecUserImpl.authenticate therefore
            // passes them on instead of trying the string as a password, while authenticateProxy
            // catches them and treats the string as a password.
            throw new SecurityServiceException( e );
        }
    }

    /**
     * Sentinel values stored in authType and compared by identity in isExplicitAuthentication.
     */
    private final static Object EXPLICIT = new Object();
    private final static Object IMPLICIT = new Object();


  /**
    * AuthorizationResults class.
    */

    public static class AuthorizationResults
    {
        /**
         * Holds one authorization outcome; its fields are set only by the constructor.
         */
        private boolean authorized;
        private Object credential;
        private SecSvcException exception;

        public AuthorizationResults (Object credential, boolean authorized, SecSvcException exception)
        {
            this.authorized = authorized;
            this.credential = credential;
            this.exception = exception;
        }

        public boolean isAuthorized() {return authorized;}
        public Object getCredential() {return credential;}
        public SecSvcException getException() {return exception;}
    }

    /**
     * Returns null when nothing was set on this thread. If the slot holds an object of another
     * type, it returns an unauthorized result carrying the cast error rather than throwing.
     */
    public static AuthorizationResults getAuthorizationResults()
    {
        AuthorizationResults res;
        try
        {
            Object obj = authorizationInfo.get();
            if (obj == null)
                return null;
            res = (AuthorizationResults) obj;
        }
        catch (ClassCastException exc)
        {
            cat.error ( "getAuthorizationResults() got exception: " + exc );
            cat.error ( "STACK TRACE\n", exc );
            res = new AuthorizationResults (null, false,
            													  new SecSvcException (exc));
        }
        return res;
    }


    public static void setAuthorizationResults (AuthorizationResults res)
    {
        authorizationInfo.set(res);
    }

    /**
     * Has the same effect as clearAuthorizationResults: the slot for this thread is emptied.
     */
    public static void initAuthorizationResults()
    {
        setAuthorizationResults (null);
    }


    public static void clearAuthorizationResults()
    {
        setAuthorizationResults (null);
    }

    /**
     * Each ThreadLocal gives every thread its own value, and a value stays on its thread until it
     * is replaced or cleared.
     */
    private static ThreadLocal authInfo = new ThreadLocal();

    private static ThreadLocal authType = new ThreadLocal();

    private static ThreadLocal authorizationInfo = new ThreadLocal();

  /**
    * AuthenticationResults class.
    */

    public static class AuthenticationResults
    {
        /**
         * Public and mutable, so callers may read or change either field after construction.
         */
        public SecSvcWarning warning;
        public SecSvcException exception;

        public AuthenticationResults (SecSvcWarning warning, SecSvcException exception)
        {
            this.warning = warning;
            this.exception = exception;
        }
    }

    public static AuthenticationResults getAuthenticationResults()
    {
        AuthenticationResults res;
        try
        {
            // A null slot is treated as "no results" and returned as null, not as a failure.
            Object obj = authInfo.get();
            if (obj == null)
                return null;
            res = (AuthenticationResults) obj;
        }
        catch (ClassCastException exc)
        {
            cat.error ( "getAuthenticationResults() got exception: " + exc );
            cat.error ( "STACK TRACE\n", exc );
            // Only the message of the cast error is kept here, whereas getAuthorizationResults
            // wraps the exception itself.
            res = new AuthenticationResults (null, new SecSvcException (exc.getMessage()));
        }
        return res;
    }

  /**
   * An exception takes precedence over a warning: results holding both warning W and exception E
   * throw E, and W is neither logged nor returned. With no results it returns null.
   * SecUserImpl.authenticateProxy returns null for string credentials when this throws.
   */
  public static SecSvcWarning checkAuthenticationResults() throws SecSvcException
    {
        AuthenticationResults res = getAuthenticationResults();
        if (res != null)
        {
            if (res.exception != null)
                throw res.exception;
            else if (res.warning != null)
                cat.warn ( "SecurityService encountered Authentication warning !!!\n" + res.warning );
            // The warning is returned after being logged, so callers can still inspect it; it is
            // null when neither field is set.
            return res.warning;
        }
        return null;
    }

    public static void setAuthenticationResults (AuthenticationResults res)
    {
        authInfo.set(res);
    }

    /**
     * Empties the results for this thread and marks its authentication as explicit until
     * clearAuthenticationResults is called.
     */
    public static void initAuthenticationResults()
    {
        setAuthenticationResults (null);
        authType.set(EXPLICIT);
    }


    public static void clearAuthenticationResults()
    {
        setAuthenticationResults (null);
        // Resetting the type as well makes isExplicitAuthentication return false on this thread
        // afterwards.
        authType.set(null);
    }

    public static boolean isExplicitAuthentication()
    {
        // True only on a thread where initAuthenticationResults ran and clearAuthenticationResults
        // has not run since.
        if (authType.get() == EXPLICIT)
            return true;
        return false;
    }

    /**
     * Unlike the ThreadLocal results, a single value is shared by all threads, and each
     * registration replaces the previous one.
     */
    private static Object ownerCredential = null;

    public static void registerOwnerCredential( Object cred )
    {
        ownerCredential = cred;
    }

    public static Object getOwnerCredential()
    {
        return (ownerCredential);
    }

}
