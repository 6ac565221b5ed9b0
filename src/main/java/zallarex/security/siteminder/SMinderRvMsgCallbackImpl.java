/*
 * Applies remote control messages to a shared set of pass-through, caching and timeout settings,
 * and can publish a report of those settings in reply. Each message's subject must end in a
 * reversed millisecond timestamp that falls within today, or it is ignored. A marker segment in
 * the subject picks which setting the message's field updates. The single lazily created instance
 * holds the settings; onMsg writes them through the setters, and other code reads them through the
 * getters.
 */
package zallarex.security.siteminder;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import zallarex.connections.GFIRVFactory;
import zallarex.connections.GFIRVPublisher;
import zallarex.entities.GFIRVMessage;
import zallarex.security.util.Config;
import zallarex.util.GFIStringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class SMinderRvMsgCallbackImpl implements TibrvMsgCallback {

    // Setup a Logger
    static Category cat = Category.getInstance(SMinderRvMsgCallbackImpl.class.getName());
    static {
        // Runs once at class load. Only when the root logger has no appenders does it attach a
        // console default and set the root threshold to WARN, so an existing log4j setup is left
        // untouched.
        if (!Category.getRoot().getAllAppenders().hasMoreElements()) // if no appenders are found,
        {
            BasicConfigurator.configure(); // add a default one
            Category.getRoot().setPriority(Priority.WARN); // the default priority got changed
        }
    }

    /**
     * Created on the first getInstance call and reused after that, so every listener and reader
     * shares the same settings.
     */
    private static SMinderRvMsgCallbackImpl instance;

    /**
     * These settings start false or zero and change only through their setters, which onMsg calls
     * when a matching control message arrives.
     */
    private boolean credentialAuthenticationPassThroughEnabled = false;

    private boolean cachedAuthenticationPassThroughEnabled = false;

    private boolean cachedAuthorizationPassThroughEnabled = false;

    private boolean siteminderContingencyPassThroughEnabled = false;

    private boolean enableSiteminderCaching = false;

    private int siteminderCachePersistInterval = 0;

    private int timeoutExtension = 0;

    /**
     * The method is synchronized on the class, so the null check and the creation happen under one
     * lock and only one instance is ever built.
     */
    public static synchronized SMinderRvMsgCallbackImpl getInstance() {
        if (instance == null) {
            synchronized (SMinderRvMsgCallbackImpl.class) {
                instance = new SMinderRvMsgCallbackImpl();
            }
        }
        return instance;
    }


    private SMinderRvMsgCallbackImpl () {
    }

    /**
     * Messages are filtered by date first and then routed by the first subject marker that
     * matches. Any exception thrown here, including one from parsing the timestamp, is logged and
     * the message is dropped, so the listener keeps running.
     */
    public void onMsg(TibrvListener tibrvListener, TibrvMsg tibrvMessage) {
        String subject = tibrvMessage.getSendSubject();
        cat.debug("Got Subject: " + subject);
		try {
			// Builds today's date at local midnight from its year, month and day; adding
			// 86,400,000 ms gives the next midnight, so the accepted window covers exactly the
			// current calendar day.
			Date currentDate = new Date(new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR),Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DATE)).getTime().getTime());
			Date currentDatePlusOneDay = new Date(new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR),Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DATE)).getTime().getTime() + 1000 * 60 * 60 * 24 );
			// The last subject element carries the (reversed) creation timestamp; only messages created today are accepted
			String sTimeStamp = subject.substring(subject.lastIndexOf(".")+1, subject.length());
			cat.debug("currentDate=" + currentDate + "|currentDatePlusOneDay=" + currentDatePlusOneDay + "|sTimeStamp=" + sTimeStamp );
			// Reversing back yields the epoch milliseconds, e.g. a last segment "321" gives 123
			// ms, which is far before today, so the message is ignored. A subject with no '.'
			// makes the whole subject the segment, and non-digit text throws
			// NumberFormatException, which the outer catch logs.
			Date d = new Date(Long.parseLong(decryptString(sTimeStamp)));
			// Both bounds are strict, so a timestamp at exactly midnight today is rejected.
			if (d.after(currentDate) && d.before(currentDatePlusOneDay)) {
				// This is an else-if chain, so a subject that contains several markers only
				// triggers the first one tested, in the order written here.
				if (GFIStringUtils.isContainingSubstring(subject, ".CREDENTIAL_AUTHENTICATION_PASSTHROUGH.")) {
					try {
						// If reading the field fails, the setting keeps its previous value and the
						// error is logged; the other branches behave the same way.
						setCredentialAuthenticationPassThroughEnabled(tibrvMessage.getAsBoolean("credentialauthenticationpassthrough", 9));
						cat.info("*** Allowing All Authentications to pass through if a credential is present is set to: " + isCredentialAuthenticationPassThroughEnabled() + " ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".CACHED_AUTHENTICATION_PASSTHROUGH.")) {
					try {
						setCachedAuthenticationPassThroughEnabled(tibrvMessage.getAsBoolean("cachedauthenticationpassthrough", 9));
						cat.info("*** Allowing All Cached Authentications to pass through is set to: " + isCachedAuthenticationPassThroughEnabled() + " ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".CACHED_AUTHORIZATION_PASSTHROUGH.")) {
					try {
						setCachedAuthorizationPassThroughEnabled(tibrvMessage.getAsBoolean("cachedauthorizationpassthrough", 9));
						cat.info("*** Allowing All Cached Authorizations to pass through is set to: " + isCachedAuthorizationPassThroughEnabled() + " ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".SITEMINDER_CONTENGENCY_PASSTHROUGH.")) {
					try {
						setSiteminderContingencyPassThroughEnabled(tibrvMessage.getAsBoolean("sitemindercontengencypassthrough", 9));
						cat.info("*** Siteminder Contengency Passthrough is set to: " + isSiteminderContingencyPassThroughEnabled() + " ***");
						cat.info("*** Setting Cached Authentication & Authorization as well as Credential Authentication Pass through to:"+ isSiteminderContingencyPassThroughEnabled() + " ***");
						// The contingency value is stored first and then copied into the other
						// three pass-through flags, so one message switches all four. If reading
						// the field throws, none of the four change.
						setCachedAuthenticationPassThroughEnabled(isSiteminderContingencyPassThroughEnabled());
						setCachedAuthorizationPassThroughEnabled(isSiteminderContingencyPassThroughEnabled());
						setCredentialAuthenticationPassThroughEnabled(isSiteminderContingencyPassThroughEnabled());
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".ENABLE_SITEMINDER_CACHING.")) {
					try {
						setEnableSiteminderCaching(tibrvMessage.getAsBoolean("enablesitemindercaching", 9));
						cat.info("*** Allowing caching of passwords and resources is set to: " + isEnableSiteminderCaching() + " ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".SITEMINDER_CACHE_PERSIST_INTERVAL.")) {
					try {
						// The interval is stored as given, with no range check; it is only logged
						// as milliseconds here.
						setSiteminderCachePersistInterval(tibrvMessage.getAsInt("sitemindercachepersistinterval", 20));
						cat.info("*** Siteminder Cache Persistance is set to: " + getSiteminderCachePersistInterval() + " milliseconds ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".TIMEOUTEXTENSION.")) {
					try {
						setTimeoutExtension(tibrvMessage.getAsInt("timeoutextension", 20));
						cat.info("*** Timeout Extension is set to: " + getTimeoutExtension() + " milliseconds ***");
					} catch (Exception e) {
						cat.error(e.getMessage(), e);
					}
				} else if (GFIStringUtils.isContainingSubstring(subject, ".PROPERTY_VALUES.")) {
					// The report reflects the settings at this moment, including any changes made
					// by earlier messages.
					String sMsg = propertyValues();
					cat.info(sMsg);
					// The reply keeps the rest of the incoming subject, timestamp segment
					// included, e.g. "A.PROPERTY_VALUES.123" becomes
					// "A.PROPERTY_VALUES_RESULT.123".
					String sSubject = GFIStringUtils.replace(subject, ".PROPERTY_VALUES.", ".PROPERTY_VALUES_RESULT.");
					Config config = new Config();
					String sAppId = config.getString("GFIBEACON.Appid");

					// Without a configured application id the report is only logged and nothing is
					// published.
					if (!GFIStringUtils.isEmpty(sAppId)) {
						cat.debug("Starting to publish Message with property values");
						GFIRVPublisher publisher = GFIRVFactory.createPublisher(sAppId, new Properties());
						cat.debug("Publisher Created");
						TibrvMsg tibrvMsg = new TibrvMsg();
						cat.debug("TibrvMsg created");
						tibrvMsg.add("propertyValues", sMsg);
						GFIRVMessage rvMessage = new GFIRVMessage(tibrvMsg, sSubject);
						cat.debug("GFIRVMessage created");
						publisher.publish(rvMessage.getSubject(), rvMessage);
						cat.info("Published Message:" + "\n" + "Subject=" + sSubject + "\n" + "Message=" + rvMessage.toString());
					}
				}
			}
	        } catch (Exception e) {
	            // Catches failures from any branch outside the per-setting try blocks, such as
	            // timestamp parsing or publishing, so one bad message never reaches the messaging
	            // library.
	            cat.error(e.getMessage(), e.fillInStackTrace());
	        }
    }

    /**
     * Formats all seven settings as a framed multi-line block. The three indented lines are the
     * flags that the contingency message overwrites.
     */
    private String propertyValues() {
        StringBuffer propertyValues = new StringBuffer("\n**************************************************************************\n");
        propertyValues.append("Siteminder Contengency Pass Through Enabled: " + siteminderContingencyPassThroughEnabled + "\n");
        propertyValues.append("  Credential Authentication Pass Through Enabled: " + credentialAuthenticationPassThroughEnabled + "\n");
        propertyValues.append("  Cached Authentication Pass Through Enabled: " + cachedAuthenticationPassThroughEnabled + "\n");
        propertyValues.append("  Cached Authorization Pass Through Enabled: " + cachedAuthorizationPassThroughEnabled + "\n");
        propertyValues.append("Siteminder Caching Enabled: " + enableSiteminderCaching + "\n");
        propertyValues.append("Siteminder Cache Persistance Interval: " + siteminderCachePersistInterval + " milliseconds \n");
        propertyValues.append("Siteminder Timeout Extension: " + timeoutExtension + " milliseconds \n");
        propertyValues.append("**************************************************************************\n");
        return propertyValues.toString();
    }

    /**
     * Reverses the characters, e.g. "123" becomes "321". Senders use it to build the last subject
     * segment that onMsg checks.
     */
    public static String encryptString( String sTimeStamp ) {
        return GFIStringUtils.reverse(sTimeStamp);
    }


    /**
     * Reversal undoes itself, so applying the same operation restores the original timestamp
     * digits.
     */
    private static String decryptString( String sTimeStamp ) {
        return encryptString(sTimeStamp);
    }

    public boolean isCachedAuthenticationPassThroughEnabled() {
        return cachedAuthenticationPassThroughEnabled;
    }

    public void setCachedAuthenticationPassThroughEnabled( boolean cachedAuthenticationPassThroughEnabled ) {
        this.cachedAuthenticationPassThroughEnabled = cachedAuthenticationPassThroughEnabled;
    }

    public boolean isCachedAuthorizationPassThroughEnabled() {
        return cachedAuthorizationPassThroughEnabled;
    }

    public void setCachedAuthorizationPassThroughEnabled( boolean cachedAuthorizationPassThroughEnabled ) {
        this.cachedAuthorizationPassThroughEnabled = cachedAuthorizationPassThroughEnabled;
    }

    public boolean isCredentialAuthenticationPassThroughEnabled() {
        return credentialAuthenticationPassThroughEnabled;
    }

    public void setCredentialAuthenticationPassThroughEnabled( boolean credentialAuthenticationPassThroughEnabled ) {
        this.credentialAuthenticationPassThroughEnabled = credentialAuthenticationPassThroughEnabled;
    }

    public boolean isEnableSiteminderCaching() {
        return enableSiteminderCaching;
    }

    public void setEnableSiteminderCaching( boolean enableSiteminderCaching ) {
        this.enableSiteminderCaching = enableSiteminderCaching;
    }

    public int getSiteminderCachePersistInterval() {
        return siteminderCachePersistInterval;
    }

    public void setSiteminderCachePersistInterval( int siteminderCachePersistInterval ) {
        this.siteminderCachePersistInterval = siteminderCachePersistInterval;
    }

    public boolean isSiteminderContingencyPassThroughEnabled() {
        return siteminderContingencyPassThroughEnabled;
    }

    public void setSiteminderContingencyPassThroughEnabled( boolean siteminderContingencyPassThroughEnabled ) {
        this.siteminderContingencyPassThroughEnabled = siteminderContingencyPassThroughEnabled;
    }

    public int getTimeoutExtension() {
        return timeoutExtension;
    }

    /**
     * Stored without validation, so zero or negative values from a message are kept as they are.
     */
    public void setTimeoutExtension( int timeoutExtension ) {
        this.timeoutExtension = timeoutExtension;
    }
}
