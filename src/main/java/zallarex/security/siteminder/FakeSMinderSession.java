package zallarex.security.siteminder;

import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.secsvc.SecUserImpl;
import zallarex.security.secsvc.SecurityServiceFactory;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.util.Base64;
import zallarex.security.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Singleton class responsible for siteminder functionality when siteminder is not running.
 * In particular, it caches hashed passwords for user ids and granted authorizations.
 */

public class FakeSMinderSession {

	static Category cat = Category.getInstance(FakeSMinderSession.class.getName());
	static {
		//Initialize if needed
		if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			cat.getRoot().setPriority(Priority.WARN);
        }
	}
	//The only instance of this class
	private static FakeSMinderSession instance = new FakeSMinderSession();
	//Object used to synchronize access
	private Object cacheLock = new Object();
	private MessageDigest md;
	private SecureRandom random = new SecureRandom();
	private Properties loginCache = new Properties();
	private Properties authCache = new Properties();

	private static final String LOGIN_CACHE_FILE_NAME = ".loginCache";
	private static final String AUTH_CACHE_FILE_NAME = ".authCache";
	private static final String CACHE_PERSIST_INTERVAL = "sminderCachePersistInterval";
	private static final int HASH_ITERATIONS = 10000;
	private static int cachePersistInterval = 1000 * 60*60*2; // 2 hrs
	private static boolean rvListeningEnabled = false;

	private File loginFile = new File(LOGIN_CACHE_FILE_NAME);
	private File authFile = new File(AUTH_CACHE_FILE_NAME);

	/**
	 * Return the singleton instance of this class
	 */
	public static FakeSMinderSession getInstance() {
		return instance;
	}

	static {
		try {
				Config config = new Config();
				String val = null;
				val = config.getString(CACHE_PERSIST_INTERVAL);
				if (val != null) {
					//the property is in minutes. 
					cachePersistInterval = Integer.parseInt(val.trim());
					cachePersistInterval = cachePersistInterval*60*1000;
				}
				val = config.getString("rv_listening_enabled");
				if ( val != null )
				{
					rvListeningEnabled = ( new Boolean(val.trim()) ).booleanValue();
				}
				cat.info("rvListeningEnabled is set to " + rvListeningEnabled);
				if ( rvListeningEnabled )
				{
					(SMinderRvMsgCallbackImpl.getInstance()).setSiteminderCachePersistInterval(cachePersistInterval);
				}
		} 
		catch (Exception exc) {
			cat.error("Exception while parsing CACHE_PERSIST_INTERVAL: ", exc);
				
		}
		cat.info("Going to persist sminder cache every " + cachePersistInterval + " milli seconds");
	}
	
	/**
	 * Validate the given id and password against the cache of acceptable logins
	 */
	SMinderTicket login(String id, String password) throws SecSystemException {
		cat.debug("FakeSMinderSession.login: start");
		String newStr = null;
		String cachedStr = null; 
		String encryptedId = Base64.encodeWithSubstitution(id, ":", "***"); 
		synchronized(cacheLock) {
			cachedStr = loginCache.getProperty(encryptedId);
		}
		//password not in cache
		if (cachedStr == null) {
			SecurityServiceFactory.setAuthenticationResults(
				new SecurityServiceFactory.AuthenticationResults(null,
				new AuthenticationFailed("Siteminder is down and  password for " + id + " is not in cache")));
			return null;
		}
		//password in cache validate the password
		//The message digest is not thread safe hence
		//need to synchronize
		synchronized(md)	{ 
			try {
				int saltEnd = cachedStr.indexOf(':');
				if (saltEnd > 0) {
					newStr = hash(password, java.util.Base64.getDecoder().decode(cachedStr.substring(0, saltEnd)));
				}
				else {
					// the unsalted form of cache files written before
					md.reset();
					md.update(password.getBytes());
					byte[] buf = md.digest();
					newStr = Base64.encode(new String(buf));
				}
			}
			catch (Exception exc) {
				throw new SecSystemException(exc.toString());
			}
		}
		//compare with stored credential
		if (!cachedStr.equals(newStr)) {
			SecurityServiceFactory.setAuthenticationResults(
				new SecurityServiceFactory.AuthenticationResults(null,
				new AuthenticationFailed("Invalid user id or password(stored in cache)")));
			return null;
		}
		cat.debug("FakeSMinderSession.login: end");
		return new SMinderTicket(String.valueOf(encryptedId.length())
			+ ":" + encryptedId
			+ cachedStr);
	}

	/**
	 * Update the cache of acceptable logins using the given id and password
	 */
	void cacheLogin(String id, String password) {
		cat.debug("FakeSMinderSession.cacheLogin: start");
		String str = null;
		try {
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			str = hash(password, salt);
		}
		catch (Exception exc) {
			cat.error("cacheLogin(" + id + ", <pwd>) failed", exc);
		}
		synchronized(cacheLock) {
			loginCache.setProperty(Base64.encodeWithSubstitution(id, ":", "***"), str);
		}
		cat.debug("FakeSMinderSession.cacheLogin: end");
	}

	/**
	 * Salted, iterated hash of a password as cached: "<salt>:<hash>", both Base64
	 */
	private static String hash(String password, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
		byte[] buf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return java.util.Base64.getEncoder().encodeToString(salt) + ":" + java.util.Base64.getEncoder().encodeToString(buf);
	}
	
	/**
	 * Validate the given session id and ticket
	 */
	boolean validateSession(SMinderTicket ticket) {
		cat.debug("FakeSMinderSession.validateSession: start");
		String cachedStr = null; 
		synchronized(cacheLock) {
			cachedStr = loginCache.getProperty(ticket.getSessionId());
		}
		cat.debug("FakeSMinderSession.validateSession: end");
		if (cachedStr == null || !cachedStr.equals(ticket.getSessionSpec()))
			return false;

		return true;
	}

	/**
	 * Returns true if the given resource can be accessed in the
	 * given way by the user associated with the given sminder
	 * session
	 */
	boolean authorize(SMinderTicket ticket, String resource, String action) {
		cat.debug("FakeSMinderSession.authorize: start");
		//get login id
		String loginId = SecUserImpl.findLoginId(ticket);
		if (loginId == null) {
			SecurityServiceFactory.setAuthorizationResults(
				new SecurityServiceFactory.AuthorizationResults(ticket,false,null));
			return false;
		}
		//check for authorization
		synchronized(cacheLock) {
			String str = authCache.getProperty(loginId 
				+ "|" + resource); 
			if (str != null && ("|" + str + "|").indexOf("|" + action + "|") >= 0) {
				SecurityServiceFactory.setAuthorizationResults(
					new SecurityServiceFactory.AuthorizationResults(ticket,true,null));
				return true;
			}
			//auth failed
			SecurityServiceFactory.setAuthorizationResults(
				new SecurityServiceFactory.AuthorizationResults(ticket,false,null));
			return false;
		}
	}

	/**
	 * Caches authorization for a user
	 */
	void cacheAuthorization(SMinderTicket ticket, String resource, String action) {
		cat.debug("FakeSMinderSession.cacheAuthorization: start");
		//get login id
		String loginId = SecUserImpl.findLoginId(ticket);
		if (loginId == null) {
			//unknown user ticket. Don't cache
			return;
		}
		//synch cache
		synchronized(cacheLock) {
			// the actions granted on a resource, '|' separated
			String str = authCache.getProperty(loginId 
				+ "|" + resource); 
			if (str == null || ("|" + str + "|").indexOf("|" + action + "|") < 0)
				authCache.setProperty(loginId 
					+ "|" + resource, str == null ? action : str + "|" + action); 
		}
		cat.debug("FakeSMinderSession.cacheAuthorization: end");
	}

	/**
	 * Singleton constructor
	 */
	private FakeSMinderSession() {
		ObjectInputStream in = null;
		FileInputStream loginStream = null;
		FileInputStream authStream = null;
		try {
			md = MessageDigest.getInstance("SHA");
			//load password cache if it exists. if it does not, create new one
			loginFile.createNewFile();
			authFile.createNewFile();
			loginStream = new FileInputStream(loginFile);
			authStream = new FileInputStream(authFile);
			if (loginStream.available() != 0) {
				in = new ObjectInputStream(loginStream);
				loginCache = (Properties)(in.readObject());
				in.close(); in = null;
			}
			if (authStream.available() != 0) {
				in = new ObjectInputStream(authStream);
				authCache = (Properties)(in.readObject());
				in.close(); in = null;
			}
		}
		catch (Exception exc) {
			cat.error("FakeSMinderSession(): problem loading caches", exc);
		}
		finally {
			// closed whether or not the caches could be read
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (loginStream != null) loginStream.close(); } catch (IOException e) {}
			try { if (authStream != null) authStream.close(); } catch (IOException e) {}
		}
		//cache at fixed intervals in a new thread
		Runnable runnable =
			new Runnable() {
			public void run() {
				while (true) {
				try {
					if ( rvListeningEnabled )
					{
						cat.debug("Sleeping for cachePersistInterval of " + (SMinderRvMsgCallbackImpl.getInstance()).getSiteminderCachePersistInterval());
						Thread.sleep((SMinderRvMsgCallbackImpl.getInstance()).getSiteminderCachePersistInterval());
					}
					else
					{
						cat.debug("Sleeping for cachePersistInterval of " + cachePersistInterval);
						Thread.sleep(cachePersistInterval);
					}
					FileOutputStream loginStream = new FileOutputStream(loginFile);
					FileOutputStream authStream = new FileOutputStream(authFile);
					synchronized(cacheLock) {
					try {
						ObjectOutput out = new ObjectOutputStream(loginStream);
						out.writeObject(loginCache);
						out.close();
						cat.debug("Persisted LOGIN CACHE");
						out = null;
						out = new ObjectOutputStream(authStream);
						out.writeObject(authCache);
						out.close();
						out = null;
					}
					catch (IOException e) {
						cat.error("FakeSMinderSession(): problem storing caches", e);
					} 
					}
					}
				catch(Exception exc) {
					cat.error("FakeSMinderSession(): problem storing caches", exc);
				}
				}
				}
				};
		Thread persister = new Thread(runnable);
		persister.setDaemon(true);
		persister.start();
	}
}
