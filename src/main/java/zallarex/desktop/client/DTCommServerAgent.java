package zallarex.desktop.client;

import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFISystemException;
import zallarex.exception.GFITimedOutException;
import zallarex.security.exception.SecSvcException;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.MessageListener;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * This class represents a server agent used to send/recieve messages from clients. It acts like a mailbox resource that allows message exchange
 * between server appliactions. Typically a server app will instantiate an Msg server Agent to represent itself and be able to send a recieve 
 * msgs to and from its clients.
 */
public class DTCommServerAgent extends DTCommAgent implements MessageListener {
    /**
     * Also used by replay() to log re-registration failures at info level.
     */
    static Category cat = Category.getInstance(DTCommServerAgent.class.getName());

    /**
     * Users registered through any agent in this JVM, keyed and valued by user id and used as a
     * set. It is static, so all instances share it.
     */
    private static Hashtable registerdUsersT;

    static {
       // log4j is configured only when the root category has no appender yet, so an existing setup
       // is left as is. Otherwise it gets a console default at WARN.
       if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Category.getRoot().setPriority(Priority.WARN);
       } 
       registerdUsersT = new Hashtable();
    }

    /** 
     * Constructs a server msg agent.
     *
     * @param  ssoAgent valid initialized singleSingOn agent, logged in as a server.
     */
    public DTCommServerAgent(SSOAgent ssoAgent) throws SecSvcException, GFISystemException {
        super(ssoAgent);

        // The superclass constructor has already run by the time a non-server login is rejected
        // here.
        if (!ssoAgent.isServerLogin()) 
            throw new IllegalArgumentException("SERVER LOGIN MUST BE USED !!!");
    }
    
    /**
     * Sends a message to the given user's application.
     *
     * @param userId     id of the user to send message to.
     * @param destAppId  id of the destination application.
     * @param msg        the message. Message can be a stream of JAVA objects.
     */
    public void sendMsg(String userId, String destAppId, GFIGenericMsg msg)
          throws GFIDoesNotExistException, SecSvcException, GFISystemException {
        // register the user if not already registered
        registerUser(userId);
        // Registration runs on every send, but after the first success it is only a local table
        // lookup.
        sendMsgHelper(userId, destAppId, msg);
    }

    public boolean isConnected(String userId, String destAppId) 
          throws SecSvcException, GFISystemException {
        return isConnectedHelper(userId, destAppId);
    }

    public boolean isListening(String userId, String destAppId) 
          throws SecSvcException, GFISystemException {
        return isListeningHelper(userId, destAppId);
    }

    public GFIGenericMsg sendRequest(String userId, String destAppId, GFIGenericMsg msg)
           throws GFIDoesNotExistException, GFITimedOutException,SecSvcException, GFISystemException
    { 
        // register the user if not already registered
        registerUser(userId);
        // Same as the timed overload, with 0 passed as the wait time.
        return sendRequestHelper(userId, destAppId, msg, 0l);
    }

    public GFIGenericMsg sendRequest(String userId, String destAppId, GFIGenericMsg msg, long timeToWaitForResp)
           throws GFIDoesNotExistException, GFITimedOutException,SecSvcException, GFISystemException 
    { 
        // register the user if not already registered
        registerUser(userId);
        return sendRequestHelper(userId, destAppId, msg, timeToWaitForResp);
    }

    /**
     * Returns false without a remote call if the user is already recorded. The remote registration
     * runs before the local record, so if it throws, the user stays unrecorded and the next send
     * tries again. A null userId throws NullPointerException from Hashtable.
     */
    public boolean registerUser(String userId) throws SecSvcException, GFISystemException {
        if (registerdUsersT.get(userId) != null)
            return false;

        lnkDesktopSessionAccessObject.registerUser(userId);
        registerdUsersT.put(userId, userId);
        return true;
    }

    /**
     * Mirrors registerUser. The local entry is removed only after the remote call succeeds.
     */
    public boolean unRegisterUser(String userId) throws SecSvcException, GFISystemException {
        if (registerdUsersT.get(userId) == null)
            return false;

        lnkDesktopSessionAccessObject.unRegisterUser(userId);
        registerdUsersT.remove(userId);
        return true;
    }

    /**
     * Clean-up method.
     */
    protected void finalize() {
        super.finalize();
    }

    protected void replay() {
        // Errors from the superclass replay are swallowed so that re-registration below still
        // runs.
        try { super.replay(); } catch (Throwable th) {}

        // re-register all known users
        Enumeration e = registerdUsersT.keys();
        // Each user is re-registered separately. A failure is logged and the loop continues, and
        // the local table is left unchanged either way.
        while (e.hasMoreElements()) {
            try {
                lnkDesktopSessionAccessObject.registerUser((String)e.nextElement());
            } catch (Exception eee) {
                cat.info("Replay() got exception: ", eee);
            }
        }
    }



}
