package zallarex.desktop.client;

import zallarex.desktop.ejb.UserSession.UserSessionRemote;
import zallarex.entities.GFIMajMinVerException;
import zallarex.entities.GFIMapNotFoundException;
import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFIExistsException;
import zallarex.exception.GFIInvalidXmlException;
import zallarex.exception.GFISystemException;
import zallarex.exception.GFITimedOutException;
import zallarex.security.exception.SecSvcException;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Class DTCommAgent provides the APIs for sending/receiving messages
 * from/to desktop-tier objects. Incoming messages and requests are
 * received on a temporary queue and handed to the
 * AppMessageListenerInterface registered through listen().
 */
public class DTCommAgent implements MessageListener {
  /**
   * if set, a fresh initial context is obtained before each call that
   * talks to the server.
   */
  static boolean REOBTAIN_INITIAL_CTX = false;
  final private long MAX_TIME_TO_WAIT_FOR_RESP = 30000;
  final private String JMS_FACTORY = "javax.jms.QueueConnectionFactory";
  final private String NULL_RESPONSE_TYPE = "__NULL_RESPONSE__"; // if this message type is used when 'null' is used as a response
  final private int CHECK_Q_EXISTENCE_INTERVAL = 180000; // in msecs
  final private int WAIT_TO_RECONNECT_INTERVAL = 60000; // in msecs
  private AppMessageListenerInterface listener;
  private QueueConnection qcon;
  private QueueSession qsession;
  private TemporaryQueue queue;
  private QueueReceiver qreceiver;
  private boolean invalidState = true;
  private boolean checkQStarted = false;

  /**
   * consrtuctor.
   * @param myAppId application id
   * @param url context url
   * @param userId id of the user.
   * @param credStr credentials
   * @exception SecSvcException when caused by the underlying security-service.
   * @exception GFISystemException when caused due to internal system problem.
   */
  public DTCommAgent(String myAppId, String url, String userId, String credStr)
    throws SecSvcException, GFISystemException {
    if (myAppId == null || url == null || userId == null || credStr == null)
      throw new IllegalArgumentException("Invalid parameters passed.!!!");
    int index = credStr.indexOf(":");
    if (index < 1) {
      throw new GFISystemException("Invalid Credentials");
    }
    credStr = credStr.substring(index + 1);
    InitialContext initCtxIp = null;
    try {
      initCtxIp = SSOAgent.getInitialContextHelper(url, userId, credStr);
    }
    catch (GFISystemException exc) {
      throw exc; 
    }
    this.ssoAgent = null;
    this.myUrl = url;
    this.myAppId = myAppId;
    this.myUserId = userId;
    this.myCredStr = credStr;
    this.lnkDesktopSessionAccessObject = new DesktopSessionAccessObject(
        initCtxIp, this.myAppId, this);
    this.invalidState = false;
  }

  /**
   * constructor.
   * @param ssoAgent single-signon agent.
   * @exception SecSvcException, GFISystemException.
   */
  public DTCommAgent(SSOAgent ssoAgent)
      throws SecSvcException, GFISystemException {
    String url, appId, userId, credStr;
    url = appId = userId = credStr = null;
    InitialContext initCtxIp = null;
    try {
      url = ssoAgent.getURL();
      appId = ssoAgent.getAppId();
      userId = ssoAgent.getUserId();
      credStr = ssoAgent.getCredentials();
      initCtxIp = ssoAgent.getInitialContext();
    }
    catch (Exception e) {
    }
    if (url != null && appId != null && userId != null && credStr != null &&
        initCtxIp != null ) {
      this.ssoAgent = ssoAgent;
      this.myAppId = appId;
      this.myUrl = url;
      this.myUserId = userId;
      int index = credStr.indexOf(":");
      if (index < 1) {
        throw new IllegalArgumentException("Invalid SSOAgent was passed.!!!");
      }
      this.myCredStr = credStr.substring(index + 1);
      this.lnkDesktopSessionAccessObject = new DesktopSessionAccessObject(initCtxIp, myAppId, this);
      invalidState = false;
    }
    else {
      throw new IllegalArgumentException("Invalid SSOAgent was passed.!!!");
    }

  }

  protected SSOAgent ssoAgent = null;
  protected String myAppId = null;
  protected String myUrl;
  protected String myUserId;
  protected String myCredStr;
  private Hashtable outstandingRequestsTable = new Hashtable();

  protected DesktopSessionAccessObject lnkDesktopSessionAccessObject;

  /**
   * explicitly invalidate the object. Deletes the temporary queue and
   * unbinds the desktop session object.
   */
  public void destroy() {
    invalidState = true;
    try {
      if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
        setupInitCtx();
      }
      if (queue != null) {
        // a temporary queue cannot be deleted while its receiver is open
        qreceiver.close();
        queue.delete();
        queue = null;
        qcon.close();
      }
    }
    catch (Exception exc) {
    }
    if (lnkDesktopSessionAccessObject != null) {
    	lnkDesktopSessionAccessObject.unbind();
    	lnkDesktopSessionAccessObject = null;
    }
  }

  /**
   * create a generic-msg to be sent out.
   * @param msgType msg-type of the generic msg to be created.
   * @return the newly created GFIGenericMsg object.
   */
  public GFIGenericMsg createGenericMsg(String msgType) {
    checkState();
    GFIGenericMsg msg = new GFIGenericMsg(this.myAppId, this.myUserId, msgType);
    msg.setMsgId(msg.hashCode());
    return msg;
  }

  /**
   * send a generic-msg to another application.
   * @param destAppId destination application id.
   * @param msg generic-message object to be sent.
   */
  public void sendMsg(String destAppId, GFIGenericMsg msg)
    throws GFIDoesNotExistException, SecSvcException, GFISystemException {
    sendMsgHelper(this.myUserId, destAppId,  msg);
  }

  

  /**
   * check if a subscriber is conncted or not.
   * @param destAppId destination application id.
   * @return true if the subscriber is connected, else false.
   */
  public boolean isConnected(String destAppId)
    throws SecSvcException, GFISystemException {
    return isConnectedHelper(this.myUserId,  destAppId);
  }

  /**
   * check if a subscriber is listening or not.
   * @param destAppId destination application id.
   * @return true of false depending on listing state.
   */
  public boolean isListening(String destAppId)
    throws SecSvcException, GFISystemException {
    return isListeningHelper(this.myUserId,  destAppId);
  }

  /**
   * sends a generic-message as request to another application and then
   * waits, without a time limit, for the receiver to send a response.
   * If the receiver responds with a NULL generic-message, then this
   * method returns a 'null' object.
   * @param destAppId destination application id.
   * @param msg request message.
   * @exception GFIDoesNotExistException,  GFITimedOutException, SecSvcException,
   *    GFISystemException.
   */
  public GFIGenericMsg sendRequest(String destAppId, GFIGenericMsg msg)
    throws GFIDoesNotExistException,  GFITimedOutException, SecSvcException,
    GFISystemException {
    return sendRequest(destAppId, msg, 0);
  }

  /**
   * sends a generic-message as request to another application and then
   * wait for the receiver to send a response. This method blocks the
   * caller thread until an explicit response is received from receiver
   * or no response is received for <code>timeToWaitForResp</code>
   * milliseconds, whichever occurs earlier. If the receiver responds
   * with a NULL generic-message, then this method returns a 'null' object.
   * @param destAppId destination application id.
   * @param msg request message.
   * @param timeToWaitForResp in millisecond, if no response is received from
   * receiver within this amount of time, then a GFITimedOutException is
   * thrown. 0 means wait without a time limit.
   * @exception GFIDoesNotExistException,  GFITimedOutException, SecSvcException,
   *    GFISystemException.
   */
  public GFIGenericMsg sendRequest(String destAppId,
                                   GFIGenericMsg msg,
                                   long timeToWaitForResp)
    throws GFIDoesNotExistException,  GFITimedOutException, SecSvcException,
    GFISystemException {
    return sendRequestHelper(this.myUserId, destAppId,
                             msg,  timeToWaitForResp);
  }

  /**
   * set a listener object, which will receive all messages (requests
   * and one-way messages). Can be called only once.
   * @param msgListener listener for incoming messages.
   */
  public void listen(AppMessageListenerInterface msgListener)
    throws GFIExistsException, SecSvcException, GFISystemException {
    checkState();
    try {
      if (this.queue != null)
        throw new IllegalStateException("listen() can be called only once");
      if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
        setupInitCtx();
      }
      QueueConnectionFactory qconFactory = (QueueConnectionFactory)
          lnkDesktopSessionAccessObject.getCtx().lookup(JMS_FACTORY);
      qcon = qconFactory.createQueueConnection();
      qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      TemporaryQueue tempQueue= qsession.createTemporaryQueue();
      DTCommAgent.cat.debug("Created Temp Queue of Name:" + tempQueue.getQueueName()); 
      qreceiver = qsession.createReceiver(tempQueue);
      DTCommAgent.cat.debug("Created queue receiver");
      qreceiver.setMessageListener(this);
      DTCommAgent.cat.debug("setMessageListener");
      qcon.start();
      DTCommAgent.cat.debug("Going to register queue");
      String qName = tempQueue.getQueueName();
      lnkDesktopSessionAccessObject.registerQ(tempQueue);
      DTCommAgent.cat.debug("Registered " + this.myAppId + " with QName " + qName);
      queue = tempQueue;
      listener = msgListener;
      if (!checkQStarted) {
        checkQueue();
      }
    } 
    catch (NamingException exc) {
      DTCommAgent.cat.error("DTCommAgent.listen():\n\t" + exc);
      throw new GFISystemException(1, exc.toString(), 2, false);
    }
    catch (JMSException exc) {
      DTCommAgent.cat.error("DTCommAgent.listen():\n\t" + exc);
      throw new GFISystemException(1, exc.toString(), 2, false);
    }
  }

  protected void replay() {
    if (listener != null){
      queue = null;
      
      try {
        listen(listener);
      }
      catch (Exception exc) {
        DTCommAgent.cat.info("Replay() got exception: ", exc);
      }
    }
  }
  
  protected void sendMsgHelper(String userId,
                               String destAppId,
                               GFIGenericMsg msg)
    throws GFIDoesNotExistException, SecSvcException, GFISystemException {
     checkState();
     if (myAppId.equals(destAppId))
       throw new IllegalArgumentException("Can not send to yourself");
     if (!msg.isValid())
       throw new IllegalArgumentException("Invalid GFIGenericMsg");
     msg.setReceiverUserId(userId);
     String xmlRequest = null;
     try {
       xmlRequest = msg.getXmlString();
     }
     catch (Exception exc) {
       cat.error(
           "DTCommAgent.sendMsg() Got  Exception while trying to consrtuct XmlMsg:\n\t" + exc);
       exc.printStackTrace(System.err);
       throw new RuntimeException(exc.toString());
     }
    if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
       setupInitCtx();
     }
    lnkDesktopSessionAccessObject.sendMsg(userId, destAppId, 
                                          xmlRequest, true);
    return;
  }

  protected boolean isConnectedHelper(String userId, String destAppId)
    throws SecSvcException, GFISystemException {
    checkState();
    if (myAppId.equals(destAppId))
      throw new IllegalArgumentException("Can not check your own status");
    if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
      setupInitCtx();
    }
    return lnkDesktopSessionAccessObject.
             isConnected(userId, destAppId);
  }

  protected boolean isListeningHelper(String userId,  String destAppId)
    throws SecSvcException, GFISystemException {
    checkState();
    if (myAppId.equals(destAppId))
      throw new IllegalArgumentException("Can not check your own status");
if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
      setupInitCtx();
    }
    return lnkDesktopSessionAccessObject.
             isListening(userId, destAppId);
  }

  protected GFIGenericMsg sendRequestHelper(String userId,
                                            String destAppId,
                                            GFIGenericMsg msg,
                                            long timeToWaitForResp)
    throws GFIDoesNotExistException,  GFITimedOutException, SecSvcException, GFISystemException {
    checkState();
    if (listener == null)
      throw new IllegalStateException("DTCommAgent.listen() must be called in order to get responses for requests");
    if (myAppId.equals(destAppId))
      throw new IllegalArgumentException("Can not send to yourself");
    if (timeToWaitForResp < 0)
      throw new IllegalArgumentException("invalid timeToWaitForResp");
    if (!msg.isValid())
      throw new IllegalArgumentException("Invalid GFIGenericMsg");
    msg.setReceiverUserId(userId);
    GFIGenericMsg respMsg = null;
      String xmlRequest = null;
      try {
        xmlRequest = msg.getXmlString();
      }
      catch (Exception exc) {
        cat.error("DTCommAgent.sendRequest() Got  Exception while trying to consrtuct XmlMsg:\n\t" + exc);
        exc.printStackTrace(System.err);
        throw new RuntimeException(exc.toString());
      }
    if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
      setupInitCtx();
    }
    if (listener != null) {
      Long reqId = null;
      try {
        reqId = new Long(msg.getMsgId());
        OutstandingRequest req = new OutstandingRequest();
        synchronized(req) {
          req.reqMsg = msg;
          req.isNotified = false;
          outstandingRequestsTable.put(reqId, req);
          lnkDesktopSessionAccessObject.sendMsg(userId, destAppId,
                                                xmlRequest, false);
          try {
            req.wait(timeToWaitForResp);
            if (req.isNotified) {
              return req.respMsg;
            }
          }
          catch (InterruptedException exc) {
            cat.error("DTCommAgent.sendRequest() got:\n\t" + exc);
          }
          String errMsg = "DTCommAgent.sendRequest() timed out while waiting for response from " +
              destAppId;
          cat.error(errMsg);
          throw new GFITimedOutException(errMsg);
        }
      }
      finally {
        if (reqId != null)
          outstandingRequestsTable.remove(reqId);
      }
    }
    return respMsg;
  }

  /**
   * callback method used for receiving all incomming requests or generic-messages.
   * @param msg incoming message object.
   */
  public void onMessage(Message msg) {
    if(isInInvalidState()) return;
    String msgText = "";
    if (msg instanceof ObjectMessage) {
      try {
        Integer obj = (Integer)((ObjectMessage)msg).getObject();
        if (obj.intValue() == UserSessionRemote.PING_MSG_TYPE) {
        	DTCommAgent.cat.debug("..... Got PING_MSG");
          return;
        }
      }
      catch (JMSException exc) {
        DTCommAgent.cat.error("DTCommAgent.onMessage():\n\t" + exc);
        exc.printStackTrace(System.err);
        return;
      }
    }
    else if (msg instanceof TextMessage) {
      try {
        msgText = ((TextMessage) msg).getText();
      }
      catch (JMSException exc) {
        DTCommAgent.cat.error("DTCommAgent.onMessage():\n\t" + exc);
        exc.printStackTrace(System.err);
        return;
      }
    }
    else {
      return;
    }
    GFIGenericMsg genricMsg = null;

    if (listener != null) {
      try {
        genricMsg = new GFIGenericMsg(msgText);
      }
      catch (GFIInvalidXmlException exc) {
        DTCommAgent.cat.error("DTCommAgent.onMessage(): \n\t" + exc);
        DTCommAgent.cat.error("Msg is \n" + msgText);
        exc.printStackTrace(System.err);
        return;
      }
      catch (GFIMapNotFoundException exc) {
        DTCommAgent.cat.error("DTCommAgent.onMessage(): \n\t" + exc);
        DTCommAgent.cat.error("Msg is \n" + msgText);
        exc.printStackTrace(System.err);
        return;
      }
      catch (GFIMajMinVerException exc) {
        DTCommAgent.cat.error("DTCommAgent.onMessage(): \n\t" + exc);
        DTCommAgent.cat.error("Msg is \n" + msgText);
        exc.printStackTrace(System.err);
        return;
      }
      long inRespToMsgId = genricMsg.getInRespToMsgId();
      if (inRespToMsgId <= 0) {
        try {
          TemporaryQueue senderTempQueue =
            (TemporaryQueue) msg.getJMSReplyTo();
          if (senderTempQueue == null) {
            try {
              listener.handleMsg(genricMsg);
            }
            catch (Exception exc) {
            }
            return;
          }
          GFIGenericMsg respMsg = null;
          // 'respMsg = null' means will sendout a 'null' response
          try {
            respMsg = listener.handleRequest(genricMsg);
            if (respMsg != null) {
              if (!respMsg.isValid())
                throw new Exception("Invalid GFIGenericMsg response");
            }
          }
          catch (Exception exc) {
            cat.error("handleRequest() returned  Exception:\n\t" + exc);
            exc.printStackTrace(System.err);
            // answered with a null response, so the requester does not wait for one
            respMsg = null;
          }
          if (respMsg == null) {
            respMsg = createGenericMsg(NULL_RESPONSE_TYPE);
          }
          respMsg.setInRespToMsgId(genricMsg.getMsgId());
          
          QueueSender qsender = qsession.createSender(senderTempQueue);
          TextMessage textMsg = qsession.createTextMessage();
          try {
            textMsg.setText(respMsg.getXmlString());
          }
          catch (Exception exc) {
            cat.error(
                "DTCommAgent.onMessage() Got  Exception while trying to send a  response:\n\t" + exc);
            exc.printStackTrace(System.err);
            throw new RuntimeException(exc.toString());
          }
          qsender.send(textMsg);
        }
        catch (JMSException exc) {
          cat.error(
              "DTCommAgent.onMessage() Got  JMSException while trying to send a response:\n\t" + exc);
          exc.printStackTrace(System.err);
        }
      }
      else {
        OutstandingRequest req = (OutstandingRequest)
          outstandingRequestsTable.get(new Long(inRespToMsgId));
        if (req == null) {
          cat.error("DTCommAgent.onMessage(): No  outstanding request found. Going to ignore the following response:\n" + msgText);
          return;
        }
        if (NULL_RESPONSE_TYPE.equals(genricMsg.getMsgType())) {
          req.respMsg = null;
        }
        else {
          req.respMsg = genricMsg;
        }
        synchronized(req) {
          req.isNotified = true;
          req.notify();
        }
      }
    }
  }

  static class OutstandingRequest {
    GFIGenericMsg reqMsg;
    GFIGenericMsg respMsg;
    boolean isNotified;
  }

  protected boolean isInInvalidState() {
    return invalidState;
  }
  protected  void checkState() {
    if(isInInvalidState()) {
      throw new IllegalStateException("DTCommAgent is not initialized properly");
    }
  }

  protected void setupInitCtx() throws GFISystemException {
    if (this.ssoAgent != null) {
      DTCommAgent.cat.debug("setupInitCtx: ssoAgent is not null");
      String credStr = this.ssoAgent.getCredentials();
      if (credStr != null) {
        DTCommAgent.cat.debug("setupInitCtx: Got new credStr");
        int index = credStr.indexOf(":");
        if (index < 1) {
          throw new IllegalArgumentException("Invalid SSOAgent was passed.!!!");
        }
        this.myCredStr = credStr.substring(index + 1);
        DTCommAgent.cat.debug("setupInitCtx: property myCredStr updated");
      }
    }
    this.lnkDesktopSessionAccessObject.setupInitCtx
      (SSOAgent.getInitialContextHelper(this.myUrl, this.myUserId, this.myCredStr));
  }

  InitialContext getInitialContext() throws GFISystemException {
    if (this.ssoAgent != null) {
      DTCommAgent.cat.debug("getInitialContext(): ssoAgent is not null");
      String credStr = this.ssoAgent.getCredentials();
      if (credStr != null) {
        DTCommAgent.cat.debug("getInitialContext(): Got new credStr");
        int index = credStr.indexOf(":");
        if (index < 1) {
          throw new IllegalArgumentException("Invalid SSOAgent was passed.!!!");
        }
        this.myCredStr = credStr.substring(index + 1);
        DTCommAgent.cat.debug("getInitialContext(): property myCredStr updated");
      }
    }
    return SSOAgent.getInitialContextHelper(this.myUrl, this.myUserId, this.myCredStr);
  }

  static Category cat;
  static {
    cat = Category.getInstance(DTCommAgent.class.getName());
    if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
      // configure default logging if no appender is set up
      BasicConfigurator.configure();
      Category.getRoot().setPriority(Priority.WARN);
    }
    try {
      REOBTAIN_INITIAL_CTX =
        ConfigServiceAgent.getPropertiesProvider().getBoolean("gfidti.reobtainInitialCtx");
    }
    catch (Exception exc) {
      try {
        REOBTAIN_INITIAL_CTX = Boolean.getBoolean("gfidti.reobtainInitialCtx");
      }
      catch (Exception exc1) {
      }
    }
    cat.info("SETTING REOBTAIN_INITIAL_CTX to " + REOBTAIN_INITIAL_CTX);
  }

  /**
   * starts a thread that periodically pings the temporary queue and
   * rebinds the session object when the queue is no longer reachable.
   * The thread ends once the agent is destroyed.
   */
  void checkQueue() {
    Runnable runnable = new Runnable () {
      public void run() { 
        cat.debug(">>>>> checkQ started");
        checkQStarted = true;
        while (true) {
          boolean reconnect = false;
          QueueConnection qcon = null;
          try {
            Thread.sleep(CHECK_Q_EXISTENCE_INTERVAL);
          }
          catch (Exception exc) { }
          if (isInInvalidState()) {
            return; // destroyed
          }
          try {
            if (DTCommAgent.REOBTAIN_INITIAL_CTX) {
              setupInitCtx();
            }
            QueueConnectionFactory qconFactory = (QueueConnectionFactory)
              lnkDesktopSessionAccessObject.getCtx().lookup(JMS_FACTORY);
            qcon = qconFactory.createQueueConnection();
            QueueSession qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender qsender = qsession.createSender(queue);
            ObjectMessage msg = qsession.createObjectMessage();
            msg.setObject(new Integer(UserSessionRemote.PING_MSG_TYPE));
            qsender.send(msg);
          }
          catch (NamingException exc) {
            reconnect = true;
          }
          catch (JMSException exc) {
            reconnect = true;
          }
          catch (Throwable t) {
            reconnect = true;
            t.printStackTrace();
          }
          finally {
            if (qcon != null) {
              try {
                qcon.close();
              }
              catch (Exception exc) { }
            }
            if (reconnect) {
              try {
                lnkDesktopSessionAccessObject.unbind();
              }
              catch (Exception exc) {
                cat.error("Got exception while testing the health of Q: ", exc); 
              }
              while(!isInInvalidState()) {
                try {
                  setupInitCtx();
                  lnkDesktopSessionAccessObject.bind();
                  break;
                }
                catch (Exception exc) {
                  cat.error("Got exception while trying to reconnect", exc);
                  try {
                    cat.info("Will try to reconnect after " + WAIT_TO_RECONNECT_INTERVAL/1000 + " seconds");
                    Thread.sleep(WAIT_TO_RECONNECT_INTERVAL);
                  }
                  catch (Exception exc1) {}
                }
              }
            }
          }
        }
      }
    };
    new Thread(runnable).start();
  } 
  protected void finalize() {
    destroy();
  }
}
