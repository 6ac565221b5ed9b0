/*
 * Singleton front end that turns login authorization, login authentication and message-sent calls,
 * plus admin command strings, into StatsObject records and hands each one to every registered
 * listener. Building the instance creates a StatsProcessor thread, registers it in the listener
 * list and starts it. That processor queues what it receives and counts it on its own thread. The
 * read methods return copies of the processor's maps, so they depend on init having created the
 * processor.
 */
package zallarex.security.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Category;

public class StatsAdmin{
  private boolean initialized = false;
  /**
   * Synchronized list whose entries are cast to StatsEventListener on dispatch; init adds the
   * processor to it.
   */
  private List statsEventListeners = null;
  private static Object lock = new Object();
  private static StatsAdmin instance = null;
  private StatsProcessor statsProcessor = null;
  static Category cat = Category.getInstance(StatsAdmin.class.getName());

  private StatsAdmin() {
  	statsEventListeners = Collections.synchronizedList(new ArrayList());
  	if(init() == false) {
  		instance = null;
  	}
  }

  /**
   * The whole method holds the class lock, so two callers cannot both see a null instance and each
   * build one.
   */
  public static synchronized StatsAdmin getInstance() {
  	cat.info("request getInstance");
  	if(instance == null) {
  		synchronized(lock) {
        	instance = new StatsAdmin();
        }
  	}
  	return instance;
  }

  /**
   * Registers the processor before starting it; any exception from these steps is logged and gives
   * false.
   */
  private boolean init() {
	boolean initialized = false;
	try {
		statsProcessor = new StatsProcessor();
    		statsEventListeners.add(statsProcessor);
    		statsProcessor.setName("StatsProcessor");
    		statsProcessor.start();
		initialized = true;
	}catch(Exception e) {
		cat.error("Exception on creating StatsProcessor: "+e);
		initialized = false;
	}
	return initialized;
  }

  /**
   * Counted by the processor under the key appId + "/" + userId, as a success or a failure
   * according to status.
   */
  public void processLoginAuthorEvent(String appId, boolean status, String userId) {
  	StatsObject statsObj = new StatsObject();
  	statsObj.setStatsType("LoginAuthor");
  	statsObj.setAppId(appId);
  	statsObj.setStatus(status);
  	statsObj.setUserId(userId);
  	cat.info("processLoginAuthorEvent: " + appId +"/" + status + "/" + userId);
  	dispatchStatsEvent(statsObj);
  }

  /**
   * Counted per userId alone, so the same user across applications shares one pair of counters.
   */
  public void processLoginAuthenEvent(String userId, boolean status) {
  	StatsObject statsObj = new StatsObject();
  	statsObj.setStatsType("LoginAuthen");
  	statsObj.setUserId(userId);
  	statsObj.setStatus(status);
  	cat.info("processLoginAuthenEvent: " + userId +"/" + status);
  	dispatchStatsEvent(statsObj);
  }

  /**
   * Both ids are trimmed, so "A " and "A" share one counter; a null id throws NullPointerException
   * here, before anything is dispatched.
   */
  public void processMsgSentEvent(String destAppId, String appId) {
  	StatsObject statsObj = new StatsObject();
 	statsObj.setStatsType("MsgSent");
 	statsObj.setDestAppId(destAppId.trim());
 	statsObj.setAppId(appId.trim());
 	cat.info("processMsgSentEvent: " + appId + "/" + destAppId);
  	dispatchStatsEvent(statsObj); 
  }

  /**
   * The command becomes the type; the processor matches it case-insensitively against its Clear
   * commands and ignores any other string.
   */
  public void processUserRequest(String command) {
        StatsObject statsObj = new StatsObject();
        statsObj.setStatsType(command);
        cat.info("processUserRequest: " + command);
        dispatchUserRequest(statsObj);
  }

  /**
   * Holding this instance's lock hands concurrent events over one at a time; a non-listener entry
   * would fail with ClassCastException.
   */
  private synchronized void dispatchStatsEvent(Object data) {
    ListIterator iterator = statsEventListeners.listIterator();
    while (iterator.hasNext())
    {
      StatsEventListener sl = (StatsEventListener)iterator.next();
      sl.onStatsEvent(data);     
    }
  }

  /**
   * StatsProcessor queues requests in the same queue as events, so a clear runs only after the
   * events queued before it.
   */
  private synchronized void dispatchUserRequest(Object data) {
    ListIterator iterator = statsEventListeners.listIterator();
    while (iterator.hasNext())
    {
      StatsEventListener sl = (StatsEventListener)iterator.next();
      sl.onUserRequest(data);
    }
  } 

  /**
   * Returns a copy of the processor's map, taken under its lock. Its keys are "appId/userId" and
   * its values are StatusObject.
   */
  public HashMap getLoginAuthorHash() {
  	HashMap statsHash = statsProcessor.getLoginAuthorHash();
  	cat.info("getLoginAuthorHash");
  	return statsHash;
  }


 public HashMap getMsgSentHash() {
        HashMap statsHash = statsProcessor.getMsgSentHash();
        cat.info("getMsgSentHash");
        return statsHash;
  }

 public HashMap getLoginAuthenHash() {
        HashMap statsHash = statsProcessor.getLoginAuthenHash();
  	cat.info("getLoginAuthenHash: " +statsHash);
        return statsHash;
  }

 /**
  * Read from the WebLogic listen-port system properties when the processor was built; null if
  * neither is set.
  */
 public String getPortNum() {
 	return statsProcessor.getPortNum();
 }
}
