package zallarex.security.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Worker thread that owns three count maps. Listener calls only queue events, and this thread
 * applies them in arrival order. The update and clear methods run only on this thread, and hold
 * this processor's lock, as the getters do while they copy a map.
 */
public class StatsProcessor extends Thread implements StatsEventListener{

  private boolean threadDone = false;
  private HashMap loginAuthenHash = null;
  private HashMap loginAuthorHash = null;
  private HashMap msgHash = null;
  private String portNum = null;

  /**
   * Queue shared with the dispatching threads. 100 is only the initial capacity, not a limit.
   */
  private List commands = Collections.synchronizedList(new ArrayList(100));
  static Category cat = Category.getInstance(StatsProcessor.class.getName());

  private StatusObject statusObject = null;
  private int msgSentNum = 0;

  public StatsProcessor(){
  	init();
  }

  /**
   * Works through the queued stats commands in order,
   * then polls the queue again once a second.
   */
  public void run(){
        while(!threadDone){
          try{
            // The head is removed before it is processed, so an event that throws is dropped
            // rather than retried ahead of every later one.
            while(!commands.isEmpty()){
              cat.info("Executing command= "+((StatsObject)commands.get(0)).getStatsType());
              processCommand((StatsObject)commands.remove(0));
              cat.debug("Stats command processed... ");
              Thread.sleep(10);
            }

            Thread.sleep(1000L);
          }catch (InterruptedException e){
            // An interrupt (the application stopping) ends the thread.
            threadDone = true;
          }catch (Exception e){
            // Any other failure is logged and the loop keeps running.
            cat.error("Exception: " + e);
          }
        }
  }
  
   /**
    * The maps are created when the processor is built, so the getters never return null.
    */
   private void init() {
	loginAuthenHash = new HashMap();
	loginAuthorHash = new HashMap();
	msgHash = new HashMap();
	portNum = (String) System.getProperties().get("weblogic.ListenPort");
	// Falls back to the second property name. The port stays null if neither property is set.
	if(portNum == null) {
		portNum = (String) System.getProperties().get("weblogic.system.ListenPort");
	}
	cat.info(" ***** V2 Port Num: "+portNum);
   }

   /**
   * Queues a stats event for processing.
   * @param request Object
   */
   public void onStatsEvent(Object request){
        synchronized(commands){
          commands.add(request);
        }
   }
   
   public void onUserRequest(Object request){
        synchronized(commands){
          commands.add(request);
        }
    }

   /**
    * Type names are compared ignoring case. At most one branch matches, and unknown types change
    * nothing. A null type throws.
    */
   private synchronized void processCommand(StatsObject cmd){
	  if(cmd.getStatsType().equalsIgnoreCase("LoginAuthor")) {
	    	updateLoginAuthorHash(cmd);
	  }
	  if(cmd.getStatsType().equalsIgnoreCase("LoginAuthen")) {
		updateLoginAuthenHash(cmd);		
	  } 
	  if(cmd.getStatsType().equalsIgnoreCase("MsgSent")) {
		updateMsgSentHash(cmd);
	  }
	  if(cmd.getStatsType().equalsIgnoreCase("ClearLoginAuthorHash")) {
		clearLoginAuthorHash();
	  }
	  if(cmd.getStatsType().equalsIgnoreCase("ClearMsgSentHash")) {
	        clearMsgSentHash();
	  }
	  if(cmd.getStatsType().equalsIgnoreCase("ClearLoginAuthenHash")) {
	        clearLoginAuthenHash();
	  }
	  if(cmd.getStatsType().equalsIgnoreCase("ClearAll")) {
		clearAll();
	  }
   }
	
	public String getPortNum() {
		return portNum;
	}

	/**
	 * The getters return a copy, so callers may read it while this thread goes on counting.
	 */
	public synchronized HashMap getLoginAuthenHash() {
		cat.info("Return AuthenHash:"+loginAuthenHash);
		return new HashMap(loginAuthenHash);
	}

	public synchronized HashMap getLoginAuthorHash() {
		return new HashMap(loginAuthorHash);
	}
	
	public synchronized HashMap getMsgSentHash() {
		return new HashMap(msgHash);
	}

	/**
	 * Counts attempts per user id. The first event for an id creates its StatusObject. For
	 * example, true, false, true for "u1" gives 2 successes and 1 fail.
	 */
	private void updateLoginAuthenHash(StatsObject cmd) {
		cat.debug("AuthenHash: " + loginAuthenHash);
	    	if(loginAuthenHash.containsKey(cmd.getUserId())) {
			statusObject = (StatusObject) loginAuthenHash.get(cmd.getUserId());
			if(cmd.getStatus()) {
				statusObject.increaseSuccess();
			}else {
				statusObject.increaseFail();
			}
			cat.info("*********AuthenCash exist:"+cmd.getUserId());
			loginAuthenHash.put(cmd.getUserId(),statusObject);
		}else {
			statusObject = new StatusObject();
			if(cmd.getStatus()) {
				statusObject.increaseSuccess();
			}else {
				statusObject.increaseFail();
			}
			cat.info("*********AuthenCash  not exist:"+cmd.getUserId());
			loginAuthenHash.put(cmd.getUserId(),statusObject);
		}
	}
	
	private void updateLoginAuthorHash(StatsObject cmd) {
		cat.debug("AuthorHash: " + loginAuthorHash);
		// The key is appId + "/" + userId, for example "app1/u1". A null part becomes the text
		// "null".
		if(loginAuthorHash.containsKey(cmd.getAppId()+"/"+cmd.getUserId())) {
                	statusObject = (StatusObject)loginAuthorHash.get(cmd.getAppId()+"/"+cmd.getUserId());
                        if(cmd.getStatus()) {
				statusObject.increaseSuccess();
                        }else {
                                statusObject.increaseFail();
                        }
			cat.info("*********AuthorCash exist:"+cmd.getAppId()+"/"+cmd.getUserId());
                	loginAuthorHash.put(cmd.getAppId()+"/"+cmd.getUserId(),statusObject);
                }else {
                	statusObject = new StatusObject();
                        if(cmd.getStatus()) {
                                statusObject.increaseSuccess();
                        }else {
                                statusObject.increaseFail();
                        }
			cat.info("********AuthorCash not exist:"+cmd.getAppId()+"/"+cmd.getUserId());
                        loginAuthorHash.put(cmd.getAppId()+"/"+cmd.getUserId(),statusObject);
                }
	}

	 private void updateMsgSentHash(StatsObject cmd) {
		cat.debug("Check MsgHash key = "+cmd.getAppId()+"/"+cmd.getDestAppId());
		// The value counts messages per sender/receiver pair. For example, three sends from "a" to
		// "b" give "a/b" → 3.
		if(msgHash.containsKey(cmd.getAppId()+"/"+cmd.getDestAppId())) {
	                msgSentNum = ((Integer)msgHash.get(cmd.getAppId() +"/"+cmd.getDestAppId())).intValue();
	                msgSentNum++;
			cat.debug("msgSentNum ++ = "+msgSentNum);
	                msgHash.put(cmd.getAppId()+"/"+cmd.getDestAppId(),new Integer(msgSentNum));
	        }else {
	                msgHash.put(cmd.getAppId() +"/"+cmd.getDestAppId(),new Integer(1));
			cat.debug("MsgHash key = "+cmd.getAppId()+"/"+cmd.getDestAppId());
	        }
	 }

	private void clearLoginAuthenHash() {
		loginAuthenHash.clear();
	}
	
	private void clearLoginAuthorHash() {
		loginAuthorHash.clear();
	}
	
	private void clearMsgSentHash() {
		msgHash.clear();
	}

	private void clearAll() {
		loginAuthenHash.clear();
		loginAuthorHash.clear();
		msgHash.clear();
	}

}
