/*
 * Sends user credentials or session tokens to an authentication server over HTTPS and turns its
 * XML reply into a result bean or a thrown security exception. Each public method builds a
 * URL-encoded form of username plus password or token, with optional resource, action and mode
 * fields. It hands the form to postData, which sets up SSL once per class load through the shared
 * sslInitialized flag, reads host and port from the configuration provider, probes the primary
 * server and falls back to the secondary. The open connection then goes through a null-guard
 * wrapper to one of two pull parsers, which record what the reply's start tags say and decide the
 * outcome only after the whole document is read. A reply carrying an exception tag is routed to
 * generateException, which picks the exception type from the reported name. Connection failures
 * give a null result rather than an exception.
 */
package zallarex.desktop.client;

import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;

import zallarex.util.GFIStringUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is used by every client to interact with the Authentication Server
 *
 */
public class AuthValidator {
	/**
	 * Logger shared by every method. Most messages are at debug level, so with the default setup
	 * from the static block below only warn and error output appears.
	 */
	static Category cat = Category.getInstance(AuthValidator.class.getName());
	/**
	 * Configuration keys that postData looks up through the configuration provider. A port value
	 * of 0 makes postData leave the port out of the URL so the https default applies.
	 */
	public final static String PRIMARY_AUTHENTICATION_HOST 	= "gfidti.primary.authentication.host";
	public final static String PRIMARY_AUTHENTICATION_PORT 	= "gfidti.primary.authentication.port";
	public final static String SECONDARY_AUTHENTICATION_HOST= "gfidti.secondary.authentication.host";
	public final static String SECONDARY_AUTHENTICATION_PORT= "gfidti.secondary.authentication.port";

	static{
		// Installs a basic console appender and raises the root threshold to WARN only when no
		// appender exists yet, so an application that configures log4j before this class loads
		// keeps its own settings.
		if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Category.getRoot().setPriority(Priority.WARN);
		}
	}

	/**
	 * Records that postData has finished installing the SSL provider and default socket factory;
	 * it is only read and written by postData.
	 */
	private static boolean sslInitialized = false;

	/**
	 * Sends the given parameters to the Authentication Server
	 * @param strResource String
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strPassword String
	 */
	public static AuthValidatorBean authenticateAndAuthorizeByPassword(String strUserName, String  strPassword, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		// Builds an application/x-www-form-urlencoded body with the one-argument
		// URLEncoder.encode, which uses the platform default charset; a user name such as "a b"
		// becomes "username=a+b".
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("password") + "=" + URLEncoder.encode(strPassword);
		data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode(strResource);

		// postData returns null on any failure, and getTokenFromAuthenticationServer turns a null
		// connection into a null result rather than an exception.
		URLConnection urlConn = postData(data, "/webDTI/index.jsp");
		// Passing the resource makes processXMLData require a matching resource tag in the reply
		// as well as a matching username before it builds a bean.
		return getTokenFromAuthenticationServer(urlConn, strUserName, strResource);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strPassword String
	 */
	public static AuthValidatorBean authenticateByPassword(String strUserName, String  strPassword)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		// Same form as the authenticate-and-authorize call, without the resource field.
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("password") + "=" + URLEncoder.encode(strPassword);

		URLConnection urlConn = postData(data, "/webDTI/index.jsp");
		// A null resource switches off the resource check in processXMLData, so the echoed
		// username alone decides whether a bean is built.
		return getTokenFromAuthenticationServer(urlConn, strUserName, null);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @param strResource String
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strToken String
	 */
	public static AuthValidatorBean authenticateAndAuthorizeByCredential(String strUserName, String strToken, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		// Sends the token field where the password variants send password; the resource is still
		// checked against the reply.
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode(strResource);

		// Same page as the password calls; only the form fields differ.
		URLConnection urlConn = postData(data, "/webDTI/index.jsp");
		return getTokenFromAuthenticationServer(urlConn, strUserName, strResource);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @param strResource String
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strToken String
	 */
	public static AuthValidatorBean authorize(String strUserName, String strToken, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode(strResource);
		// The authorizeonly=true field is appended after the resource. A reply containing an
		// authorizeonly tag sets the bean's authorize-only flag.
		data += "&" + URLEncoder.encode("authorizeonly") + "=" + URLEncoder.encode("true");

		URLConnection urlConn = postData(data,"/webDTI/index.jsp");
		return getTokenFromAuthenticationServer(urlConn, strUserName, strResource);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @param strResource String
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strToken String
	 * @param actionId String
	 */
	public static AuthValidatorBean authorize(String strUserName, String strToken, String strResource, String actionId)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode(strResource);
		data += "&" + URLEncoder.encode("authorizeonly") + "=" + URLEncoder.encode("true");
		// Same body as the three-argument authorize, with actionId appended as the last field.
		data += "&" + URLEncoder.encode("actionId") + "=" + URLEncoder.encode(actionId);

		URLConnection urlConn = postData(data,"/webDTI/index.jsp");
		return getTokenFromAuthenticationServer(urlConn, strUserName, strResource);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @param strResource String
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strToken String
	 */
	public static AuthValidatorBean keepSessionAlive(String strUserName, String strToken, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode(strResource);
		// Adds keepsessionalive=true. processXMLData sets the bean's keep-alive flag when the
		// reply has a keepsessionalive tag, judged by presence only, not by its text.
		data += "&" + URLEncoder.encode("keepsessionalive") + "=" + URLEncoder.encode("true");
		URLConnection urlConn = postData(data,"/webDTI/index.jsp");
		return getTokenFromAuthenticationServer(urlConn, strUserName, strResource);
	}

	/**
	 * Sends the given parameters to the Authentication Server
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strToken String
	 */
	public static AuthValidatorBean authenticateByCredential(String strUserName, String strToken)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		URLConnection urlConn = postData(data,"/webDTI/index.jsp");
		// A token-only call sends no resource field and passes a null resource, so the reply is
		// accepted on a username match alone.
		return getTokenFromAuthenticationServer(urlConn, strUserName, null);
	}

	/********************* For Enhanced Feature *****************************/
	/**
	 * Sends the given parameters to the Authentication Server
	 * @throws zallarex.security.exception.AuthenticationFailed
	 * @throws zallarex.security.exception.ExcessiveFailedLoginAttempts
	 * @throws zallarex.security.exception.UserDisabled
	 * @throws zallarex.security.exception.ImmedPWChangeRequired
	 * @throws zallarex.security.exception.PwExpired
	 * @throws zallarex.security.exception.PermissionDenied
	 * @throws zallarex.security.exception.SecSvcException
	 * @throws zallarex.exception.GFISystemException
	 * @throws zallarex.security.exception.ExpiredSession
	 * @throws zallarex.security.exception.AuthenticationException
	 * @throws zallarex.security.exception.InvalidPW
	 * @throws zallarex.security.exception.InvalidSession
	 * @throws zallarex.security.exception.NotFoundException
	 * @throws zallarex.security.exception.NotLoggedInException
	 * @throws zallarex.security.exception.RevokedSession
	 * @throws zallarex.security.exception.PwMustChange
	 * @return AuthValidatorBean
	 * @param strUserName String
	 * @param strPassword String
	 */
	public static AuthValidatorBean authenticateUserByPassword(String strUserName, String  strPassword)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("password") + "=" + URLEncoder.encode(strPassword);

		// Posts to the enhanced page instead of the standard one, but the reply is still read by
		// processXMLData, the single-resource parser that takes its token from a token tag.
		URLConnection urlConn = postData(data,"/webDTI/index_enhanced.jsp");
		return getTokenFromAuthenticationServer(urlConn, strUserName, null);
	}

	/**
	 * Asks for authorization of several resources in one request and returns a list bean.
	 * alResource must be non-null and hold only Strings; any other element type fails the cast
	 * with ClassCastException while the body is being built.
	 */
	public static AuthValidatorResourceListBean authorizeResourceList(String strUserName, String strToken, ArrayList alResource, String actionId)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		String data =  URLEncoder.encode("username") + "=" + URLEncoder.encode(strUserName);
		data += "&" + URLEncoder.encode("token") + "=" + URLEncoder.encode(strToken);
		// Each resource becomes its own repeated resource field in list order: ["R1","R2"] adds
		// "&resource=R1&resource=R2", and an empty list adds none.
		for (int i = 0; i < alResource.size(); i++) {
			data += "&" + URLEncoder.encode("resource") + "=" + URLEncoder.encode((String)alResource.get(i));
		}
		data += "&" + URLEncoder.encode("authorizeonly") + "=" + URLEncoder.encode("true");
		// actionId always follows authorizeonly here, so the body ends with the two mode fields
		// whatever the list size.
		data += "&" + URLEncoder.encode("actionId") + "=" + URLEncoder.encode(actionId);

		// Resource lists always go to the enhanced page, and the reply is read by the list parser.
		URLConnection urlConn = postData(data,"/webDTI/index_enhanced.jsp");
		return getResListTokenFromAuthenticationServer(urlConn, strUserName);
	}

	/**
	 * Null-guard wrapper. A null connection from a failed postData yields a null bean; otherwise
	 * the list parser either returns a bean or null, or throws.
	 */
	private static AuthValidatorResourceListBean getResListTokenFromAuthenticationServer(URLConnection urlConn, String strUserName)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		AuthValidatorResourceListBean returningBean = null;
		if (urlConn != null) {
			returningBean = processResListXMLData(urlConn, strUserName);
		}
		return returningBean;
	}

	/**
	 * Null-guard wrapper for the single-resource parser. It is shared by every public method
	 * except authorizeResourceList.
	 */
	private static AuthValidatorBean getTokenFromAuthenticationServer(URLConnection urlConn, String strUserName, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		AuthValidatorBean returningBean = null;
		if (urlConn != null) {
			returningBean = processXMLData(urlConn, strUserName, strResource);
		}
		return returningBean;
	}

	/**
	 * Reads the reply as a stream of start tags, setting local flags and strings for each
	 * recognised tag name. Only after the whole document is read does it decide between throwing a
	 * mapped exception, returning a bean and returning null. Tags may come in any order and
	 * nesting is ignored. A repeated text tag overwrites the earlier value, while a boolean flag,
	 * once set, stays true.
	 */
	private static AuthValidatorBean processXMLData(URLConnection urlConn, String strUserName, String strResource)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession, zallarex.security.exception.PwMustChange {
		// returningBean stays null unless every required match succeeds, so null is also the
		// answer for a well-formed reply about a different user.
		AuthValidatorBean returningBean = null;
		String value;
		boolean blnUserNameOK = false;
		boolean blnAuthenticated = false;
		boolean blnAuthorized = false;
		boolean blnResourceOK = false;
		boolean validateResource = true;
		boolean blnException = false;
		boolean blnKeepSessionAlive = false;
		boolean blnAuthorizeOnly = false;
		String strException = null;
		String strExceptionMessage = null;
		String strWarning = null;
		String strToken = null;
		// An empty resource means no resource check was asked for, so later a username match alone
		// is enough to build the bean.
		if (GFIStringUtils.isEmpty(strResource)) {
			validateResource = false;
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			cat.debug("xmlFactory=" + factory);
			XmlPullParser xpp = factory.newPullParser();
			cat.debug("parser=" + xpp);
			// Reading the input stream is what sends the posted form and waits for the reply, so
			// network errors surface here and end in the generic catch below.
			InputStream in = urlConn.getInputStream();
			// A null encoding tells the XmlPull parser to detect the document's encoding itself.
			xpp.setInput(in, null);
			int eventType;
			// Only START_TAG events are acted on. nextText consumes an element's text and its end
			// tag, so the text and end events of recognised elements never reach the switch.
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("username".equals(xpp.getName())) {
						value = xpp.nextText();
						// The server's username is compared case-insensitively with the trimmed
						// caller name, but it is not trimmed itself: caller " jdoe " matches
						// "JDOE", while a reply of " jdoe" does not.
						if (value.equalsIgnoreCase(strUserName.trim())) {
							blnUserNameOK = true;
							cat.debug("Usernames Match:"+strUserName.trim()+"="+value);
						}
					}
					if ("authenticated".equals(xpp.getName())) {
						// authenticated and authorized are trimmed before comparing, so " TRUE "
						// counts as true. Any other text leaves the flag false without an error.
						value = xpp.nextText().trim();
						if (value.equalsIgnoreCase("true")) {
							blnAuthenticated = true;
							cat.debug("user authenticated");
						}
					}

					// A warning does not stop processing. If several warning tags arrive, the last
					// one seen is the one passed into the bean.
					if ("warning".equals(xpp.getName())) {
						strWarning = xpp.nextText();
						cat.warn("User has a warning:"+strWarning);
					}

					if ("authorized".equals(xpp.getName())) {
						value = xpp.nextText().trim();
						if (value.equalsIgnoreCase("true")) {
							blnAuthorized = true;
							cat.debug("user authorized");
						}
					}
					// The token text is kept untrimmed here and trimmed only when the bean is
					// built.
					if ("token".equals(xpp.getName())) {
						strToken = xpp.nextText();
						cat.debug("token received");
					}
					if ("resource".equals(xpp.getName())) {
						value = xpp.nextText();
						// Resource matching follows the username rule: the caller's value is
						// trimmed, the server's is not, and case is ignored.
						if (value.equalsIgnoreCase(strResource.trim())) {
							blnResourceOK = true;
							cat.debug("resource Match:"+strResource.trim()+"="+value);
						}
					}
					// Either of the two exception tags marks the reply as failed. The exception
					// text chooses the thrown type, and the message text becomes the exception's
					// message.
					if ("exception".equals(xpp.getName())) {
						strException = xpp.nextText();
						blnException = true;
						cat.debug("There was an exception:" + strException);
					}
					if ("exceptionmessage".equals(xpp.getName())) {
						strExceptionMessage = xpp.nextText();
						blnException = true;
						cat.debug("There was an exception message:" + strExceptionMessage);
					}
					// Presence alone sets these two flags; their element text is never read.
					if ("keepsessionalive".equals(xpp.getName())) {
						blnKeepSessionAlive = true;
					}
					if ("authorizeonly".equals(xpp.getName())) {
						blnAuthorizeOnly = true;
					}
				} //Switch
			} //End While
			in.close();
		} catch (XmlPullParserException ex) {
			// Parse failures and every other error, including I/O from getInputStream, are logged
			// and end the call with null. No security exception is thrown for them, and any reply
			// exception tags read so far are ignored.
			cat.error("XmlPullParserException:"+ex,ex.fillInStackTrace());
			return null;
		} catch (Exception ex) {
			cat.error("Exception:"+ex,ex.fillInStackTrace());
			return null;
		}

		// If generateException recognises no name in the exception text, it returns normally, and
		// the method then returns null because returningBean was never set.
		if (blnException) {
			generateException(strException, strExceptionMessage);
		} else {
			if (validateResource) {
				// The bean is built whenever the names match, even if authenticated or authorized
				// stayed false. Callers must read those flags from the bean rather than treat a
				// non-null result as success.
				if (blnUserNameOK && blnResourceOK) {
					returningBean = new AuthValidatorBean(
						blnAuthenticated,
						blnAuthorized,
						validateResource,
						strUserName.trim(),
						strToken.trim(),
						strResource.trim(),
						blnKeepSessionAlive,
						blnAuthorizeOnly,
						strWarning);
				}
			} else {
				// Without a resource check, strResource is stored exactly as passed in (null for
				// the token-only and password-only calls) and is not trimmed.
				if (blnUserNameOK) {
					returningBean = new AuthValidatorBean(
						blnAuthenticated,
						blnAuthorized,
						validateResource,
						strUserName.trim(),
						strToken.trim(),
						strResource,
						blnKeepSessionAlive,
						blnAuthorizeOnly,
						strWarning);
				}
			}
		}
		return returningBean;
	}

	/**
	 * List form of processXMLData for the enhanced page. It reads the same status tags, takes the
	 * token from either authentication_token or authorization_token, and collects every resource
	 * tag instead of matching one. Unlike processXMLData, it routes parse and I/O failures through
	 * generateException instead of returning null straight away.
	 */
	private static AuthValidatorResourceListBean processResListXMLData(URLConnection urlConn, String strUserName)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession,
		   zallarex.security.exception.PwMustChange {
		AuthValidatorResourceListBean returningBean = null;
		String value;
		boolean blnUserNameOK = false;
		boolean blnAuthenticated = false;
		boolean blnAuthorized = false;
		boolean validateResource = true;
		boolean blnException = false;
		boolean blnAuthorizeOnly = false;
		String strException = null;
		String strExceptionMessage = null;
		String strToken = null;
		String strWarning = null;
		String resourceId = null;
		// Holds resource ids in the order the reply lists them. Duplicates are kept, and ten is
		// only the initial capacity.
		List resource = Collections.synchronizedList(new ArrayList(10));
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			InputStream in = urlConn.getInputStream();
			xpp.setInput(in, null);
			int eventType;

			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:

					if (("username").equals(xpp.getName())) {
						value = xpp.nextText();
						// The received username is logged before the comparison, which uses the
						// same rule as processXMLData.
						cat.debug("Username: "+value);
						if (value.equalsIgnoreCase(strUserName.trim())) {
							blnUserNameOK = true;
							cat.debug("Usernames Match:"+strUserName.trim()+"="+value);
						}
					}
					if ("authenticated".equals(xpp.getName())) {
						value = xpp.nextText().trim();
						if (value.equalsIgnoreCase("true")) {
							blnAuthenticated = true;
							cat.debug("user authenticated");
						}
					}

					if ("warning".equals(xpp.getName())) {
						strWarning = xpp.nextText();
						cat.warn("User has a warning:"+strWarning);
					}

					if ("authorized".equals(xpp.getName())) {
						value = xpp.nextText().trim();
						if (value.equalsIgnoreCase("true")) {
							blnAuthorized = true;
							cat.debug("user authorized");
						}
					}
					//authentication_token
					if ("authentication_token".equals(xpp.getName())) {
						// Both token tags write the same variable, so whichever appears later in
						// the reply is the token stored in the bean.
						strToken = xpp.nextText();
						cat.debug("authentication_token received");
					}

					if ("authorization_token".equals(xpp.getName())) {
						strToken = xpp.nextText();
						cat.debug("authorization_token received");
					}

					if ("resource".equals(xpp.getName())) {
						// Every resource tag the server returns is recorded. None is compared with
						// the resources the caller sent.
						resourceId = xpp.nextText();
						resource.add(resourceId);
						cat.info("resource=" + resourceId);
					}
					if ("exception".equals(xpp.getName())) {
						strException = xpp.nextText();
						blnException = true;
						cat.debug("There was an exception:" + strException);
					}
					if ("exceptionmessage".equals(xpp.getName())) {
						strExceptionMessage = xpp.nextText();
						blnException = true;
						cat.debug("There was an exception message:" + strExceptionMessage);
					}
					if ("authorizeonly".equals(xpp.getName())) {
						blnAuthorizeOnly = true;
					}
				} //Switch
			} //End While
			in.close();
		} catch (Exception e) {
			// Any failure is recast as a reply exception: strException becomes e.toString(), the
			// class name plus message, and is tested against the same names as a server-supplied
			// exception. If none of the tests succeeds, the method ends with null.
			cat.error("Exception:"+e,e.fillInStackTrace());
			blnException = true;
			strException = e.toString();
			strExceptionMessage = e.getMessage();
		}

		if (blnException) {
			generateException(strException, strExceptionMessage);
		} else {
			// validateResource is never cleared in this method, so the username match is the only
			// gate, and an empty resource list still produces a bean.
			if (validateResource && blnUserNameOK) {
				returningBean = new AuthValidatorResourceListBean(
					blnAuthenticated,
					blnAuthorized,
					validateResource,
					strUserName.trim(),
					strToken.trim(),
					resource,
					blnAuthorizeOnly,
					strWarning);
			}
		}
		return returningBean;
	}

	/**
	 * Chooses the exception to throw by testing strException against each known name with
	 * GFIStringUtils.isContainingSubstring, in the fixed order below. The first test that succeeds
	 * throws, with strExceptionMessage as the message. For example, a reply naming
	 * zallarex.security.exception.PwExpired throws PwExpired. If no test succeeds, the method
	 * returns without throwing, and both callers then return null.
	 */
	private static void generateException(String strException, String strExceptionMessage)
	throws zallarex.security.exception.AuthenticationFailed,
		   zallarex.security.exception.ExcessiveFailedLoginAttempts,
		   zallarex.security.exception.UserDisabled,
		   zallarex.security.exception.ImmedPWChangeRequired,
		   zallarex.security.exception.PwExpired,
		   zallarex.security.exception.PermissionDenied,
		   zallarex.security.exception.SecSvcException,
		   zallarex.exception.GFISystemException,
		   zallarex.security.exception.ExpiredSession,
		   zallarex.security.exception.AuthenticationException,
		   zallarex.security.exception.InvalidPW,
		   zallarex.security.exception.InvalidSession,
		   zallarex.security.exception.NotFoundException,
		   zallarex.security.exception.NotLoggedInException,
		   zallarex.security.exception.RevokedSession, zallarex.security.exception.PwMustChange {
		if (GFIStringUtils.isContainingSubstring(strException, "AuthenticationFailed")) {
			throw new zallarex.security.exception.AuthenticationFailed(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "ExcessiveFailedLoginAttempts")) {
			throw new zallarex.security.exception.ExcessiveFailedLoginAttempts(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "UserDisabled")) {
			throw new zallarex.security.exception.UserDisabled(strExceptionMessage);
		}
		// The two password-change cases also log an error telling the user to change or renew the
		// password before the exception is thrown.
		if (GFIStringUtils.isContainingSubstring(strException, "ImmedPWChangeRequired")) {
			cat.error("User password needs to be changed immediately! Please, use SiteMinder Change Password WebSite to change your password");
			throw new zallarex.security.exception.ImmedPWChangeRequired(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "PwExpired")) {
			cat.error("User password has been expired. Please, use SiteMinder Change Password WebSite to get your new password");
			throw new zallarex.security.exception.PwExpired(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "PwMustChange")) {
			throw new zallarex.security.exception.PwMustChange(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "PermissionDenied")) {
			throw new zallarex.security.exception.PermissionDenied(strExceptionMessage);
		}
		// Server-side service failures are printed to standard output with their message, in
		// addition to being thrown.
		if (GFIStringUtils.isContainingSubstring(strException, "SecSvcException")) {
			System.out.println("AuthValidator Exception:" + strExceptionMessage);
			throw new zallarex.security.exception.SecSvcException(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "SecurityServerException")) {
			System.out.println("AuthValidator Exception:" + strExceptionMessage);
			throw new zallarex.security.exception.SecurityServerException(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "GFISystemException")) {
			throw new zallarex.exception.GFISystemException(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "ExpiredSession")) {
			throw new zallarex.security.exception.ExpiredSession(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "AuthenticationException")) {
			throw new zallarex.security.exception.AuthenticationException(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "InvalidPW")) {
			throw new zallarex.security.exception.InvalidPW(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "InvalidSession")) {
			throw new zallarex.security.exception.InvalidSession(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "NotFoundException")) {
			throw new zallarex.security.exception.NotFoundException(strExceptionMessage);
		}
		// NotLoggedInException is created without the reply's message, unlike every other case
		// here.
		if (GFIStringUtils.isContainingSubstring(strException, "NotLoggedInException")) {
			throw new zallarex.security.exception.NotLoggedInException();
		}
		if (GFIStringUtils.isContainingSubstring(strException, "NotLoggedOn")) {
			throw new zallarex.security.exception.NotLoggedOn(strExceptionMessage);
		}
		if (GFIStringUtils.isContainingSubstring(strException, "RevokedSession")) {
			throw new zallarex.security.exception.RevokedSession(strExceptionMessage);
		}
	}

	/**
	 * Opens an HTTPS connection to the configured authentication server, writes data as the
	 * request body and returns the connection for the caller to read the reply from. Any
	 * exception, including a failed configuration lookup or an unreachable secondary server, is
	 * logged and yields null.
	 */
	private static URLConnection postData(String data, String jspName) {
		URLConnection urlConn = null;
		try {
			// First-call SSL setup. It registers the provider, points the protocol handler
			// packages at it, and installs an SSL context built with GFIX509TrustManager as the
			// default socket factory for that provider's HttpsURLConnection.
			if ( !sslInitialized) {
				java.security.Security.addProvider(
					new com.sun.net.ssl.internal.ssl.Provider());
				System.setProperty(
					"java.protocol.handler.pkgs",
					"com.sun.net.ssl.internal.www.protocol");

				TrustManager[] trustManagers = new TrustManager[] {
					new GFIX509TrustManager()
				};
				// The context is initialised with no key managers, so the client presents no
				// certificate of its own, and with a fresh SecureRandom.
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustManagers, new java.security.SecureRandom());
				SSLSocketFactory factory = sc.getSocketFactory();

				HttpsURLConnection.setDefaultSSLSocketFactory(factory);

				// Set only after every setup step has succeeded, so an exception during setup
				// leaves it false and the next call runs the setup again.
				sslInitialized = true;
			}

			// The handler-package property is reapplied on every call, not only during the first
			// setup.
			System.setProperty(
				"java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
			URL url;
			// If no provider exists yet, ConfigServiceAgent.getInstance(null) is called and the
			// lookup is repeated once. A provider still null at that point fails on the next line
			// and ends in the outer catch.
			ConfigurationDataProvider dataProvider = ConfigServiceAgent.getPropertiesProvider();
			if (dataProvider == null) {
				ConfigServiceAgent.getInstance(null);
				dataProvider = ConfigServiceAgent.getPropertiesProvider();
			}

			cat.debug("PRIMARY_AUTHENTICATION_HOST="+dataProvider.getString(PRIMARY_AUTHENTICATION_HOST));
			cat.debug("PRIMARY_AUTHENTICATION_PORT="+dataProvider.getInteger(PRIMARY_AUTHENTICATION_PORT));
			// A port of 0 leaves the port out, so https uses its default; port 8443 instead puts
			// ":8443" between the host and the page path.
			if (dataProvider.getInteger(PRIMARY_AUTHENTICATION_PORT) != 0) {
				url = new URL(null, "https://" + dataProvider.getString(PRIMARY_AUTHENTICATION_HOST) + ":" + dataProvider.getInteger(PRIMARY_AUTHENTICATION_PORT) + jspName, new com.sun.net.ssl.internal.www.protocol.https.Handler());
			} else {
				url = new URL(null, "https://" + dataProvider.getString(PRIMARY_AUTHENTICATION_HOST) + jspName, new com.sun.net.ssl.internal.www.protocol.https.Handler());
			}
			// The primary server is probed by opening a connection and requesting its input
			// stream. Any exception replaces url with the secondary address; otherwise url stays
			// primary. The probe connection itself is not reused.
			try {
				cat.debug("+++ Primary URL="+url);
				urlConn = url.openConnection();
				urlConn.getInputStream();
			} catch (Exception e) {
				cat.debug("Primary host/port failed. Trying secondary host/port");
				// The secondary URL is built with the plain URL constructor rather than the
				// explicit handler used for the primary, and it is not probed. If it cannot be
				// reached, the failure appears in the outer catch and the result is null.
				if (dataProvider.getInteger(SECONDARY_AUTHENTICATION_PORT) != 0) {
					url = new URL("https://" + dataProvider.getString(SECONDARY_AUTHENTICATION_HOST) + ":" + dataProvider.getInteger(SECONDARY_AUTHENTICATION_PORT) + jspName);
				} else {
					url = new URL("https://" + dataProvider.getString(SECONDARY_AUTHENTICATION_HOST) + jspName);
				}
				cat.debug("+++ Secondary URL="+url);
			}
			// A fresh connection to the chosen URL carries the actual request.
			urlConn = url.openConnection();
			// Output must be enabled before getOutputStream, or URLConnection refuses to write the
			// body. Caching is switched off so each call reaches the server.
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty(
				"Content-Type", "application/x-www-form-urlencoded");

			// The caller reads the reply from this same connection after the body has been written
			// and the stream closed.
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// URL-encoded text is plain ASCII.
			printout.writeBytes(data);
			printout.flush();
			printout.close();
		} catch (Exception e) {
			// Clearing urlConn means callers only ever see null on failure, never a half-prepared
			// connection.
			cat.error("Exception in postData:", e);
			urlConn = null;
		}

		return urlConn;
	}
}
