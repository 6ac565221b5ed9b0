/*
 * A stateful session bean that ties one caller and one application name to a set of JNDI entries
 * and a JMS sender. ejbCreate must run first: it records the caller as owner, opens a
 * non-transacted JMS connection and session, and binds this bean's EJB Handle under a compound
 * name ending in "UserSession". registerListenerQ can later bind a client-supplied queue under the
 * sibling name ending in "queue". Other sessions use these entries to find, ping and message each
 * other. Each business method first checks that the caller is the owner, and acting on another
 * user's names also needs an owner whose id starts with "server_". registerdUsersT records extra
 * user ids whose names point at this session's handle and queue, so binding or removing the
 * listener queue carries them along.
 */
package zallarex.desktop.ejb.UserSession;

import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFIExistsException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcRuntimeException;
import zallarex.security.statistics.StatsAdmin;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.CompoundName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import weblogic.security.acl.Security;

public class UserSessionBean implements SessionBean {

    /**
     * One log4j category per class; every lifecycle and business method logs through it, tagged
     * with getEJBObjectId().
     */
    static Category cat = Category.getInstance(zallarex.desktop.ejb.UserSession.UserSessionBean.class.getName());
    static {
        if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
	    // If the default setup on the server is not done, manually
	    // do it here. Default is only an Console appender with
	    // overall WARN priority.
	    BasicConfigurator.configure();
	    cat.getRoot().setPriority(Priority.WARN);	    
	}
    }
    

    /**
     * Container context, read through getEJBObject() by ejbCreate, ejbRemove, unRegisterUser and
     * getEJBObjectId, so none of them can work before setSessionContext.
     */
    private SessionContext    ctx = null;
    private String myAppId;
    private String qName;
    /**
     * Transient, so neither JMS field is carried through passivation; ejbActivate opens them again
     * and ejbPassivate and ejbRemove close them.
     */
    private transient QueueConnection qcon;
    private transient QueueSession qsession;
    /**
     * Name of this session's listener queue entry, set in registerListenerQ and read again by
     * unregisterListenerQ.
     */
    private Name myQNameInJndi;
    /**
     * Name of this session's own Handle entry, set in ejbCreate and unbound in ejbRemove.
     */
    private Name myNameInJndi;
    /**
     * Non-null only while this session has a listener queue bound; it decides whether replies get
     * a reply-to queue and whether registerUser also binds a queue name.
     */
    private Queue myQueue;
    /**
     * Owner identity taken from the security context at creation; every later call is compared
     * against it.
     */
    private String myUserId;
    /**
     * Kept so that registerUser can bind the same Handle under other users' names without asking
     * the container again.
     */
    private Handle myHandle;
    /**
     * Set in ejbCreate when the owner's id starts with "server_"; lets the owner act on names of
     * other users.
     */
    private boolean isPrivilagedUser = false;
    /**
     * Used as a set: key and value are both the user id registered through registerUser.
     */
    private Hashtable registerdUsersT = new Hashtable();

    /**
     * Fetched once in ejbCreate; statsAdminAvailable records whether it was non-null, so sendMsg
     * reports events only when it was.
     */
    private StatsAdmin statsAdmin = null;
    private boolean  statsAdminAvailable = false;
    


    /**
     * JNDI name looked up to get the QueueConnectionFactory in ejbCreate and ejbActivate.
     */
    public static final String JMS_FACTORY = "javax.jms.QueueConnectionFactory";
    /**
     * Leading text of every compound name built here; with "." as separator it parses into the two
     * components "javax" and "jms".
     */
    public static final String QUEUE = "javax.jms";


    public void setSessionContext(SessionContext ctx) throws RemoteException {
	this.ctx = ctx;
    }

    /**
     * Rebuilds the transient JMS connection and session after passivation, with the same settings
     * as ejbCreate. Any naming or JMS failure becomes an EJBException.
     */
    public void ejbActivate() {
	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.ejbActivate: user = "+myUserId+ " AppName = "+myAppId);
	InitialContext initCtx = null;
	try {
	    initCtx = new InitialContext();
	    QueueConnectionFactory qconFactory = (QueueConnectionFactory)
		initCtx.lookup(JMS_FACTORY);
	    qcon = qconFactory.createQueueConnection();
	    qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	    qcon.start();
	}
	catch (NamingException exc) {
  	    cat.error("UserSessionBean.ejbActivate() got NamingException: ",
		      exc);
	    throw new EJBException("Unable to get InitialContext ");
	}
	catch (JMSException exc) {
  	    cat.error("UserSessionBean.ejbActivate() got JMSException: ",
		      exc);
	    throw new EJBException("Could not create JMS QueueSession");
	}
	finally {
	    // The broad catch also absorbs the NullPointerException raised when the InitialContext
	    // constructor failed and initCtx is still null.
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}

    }

    /**
     * Closes the session before its connection; a JMSException is only logged, so passivation is
     * never blocked by JMS errors.
     */
    public void ejbPassivate() {
	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.ejbPassivate: user = "+myUserId+ " AppName = "+myAppId);

	try {
	    qsession.close();
	    qcon.close();
	}
	catch (JMSException exc) {
  	    cat.info("Ignoring JMSException in UserSessionBean.ejbPassivate() : ",
		      exc);
	}
    }


    /**
     * Teardown order: the listener queue and the registered users' entries first, then the JMS
     * objects, then this session's own Handle entry. Every failure along the way is logged or
     * ignored so removal always completes.
     */
    public void ejbRemove() {
	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.ejbRemove: user = "+myUserId+ " AppName = "+myAppId);

	// Remove listening queue if any registered
	try {
	    // Any exception here, including a failed identity check, is swallowed so the rest of the
	    // cleanup still runs.
	    unregisterListenerQ();
	}
	catch (Exception exc){
	}


	try {
	    qsession.close();
	    qcon.close();
	}
	catch (JMSException exc) {
  	    cat.info("Ignoring JMSException in UserSessionBean.ejbRemove() : ",
		      exc);
	}

	// Remove myself from JNDI
	InitialContext initCtx = null;
	try {

	    initCtx = new InitialContext();

	    // Lookup the Handle bound under this session's JNDI name.
	    Handle thandle = (Handle)initCtx.lookup(myNameInJndi);

	    EJBObject myEJBObject = ctx.getEJBObject();
	    EJBObject jndiRegisteredEJBObject = thandle.getEJBObject();

	    cat.debug("myEJBObject = "+myEJBObject+ " "+
		      " jndiRegisteredEJBObject = "+ jndiRegisteredEJBObject);

	    // A later session for the same user and application may have rebound this name over ours
	    // (ejbCreate falls back to rebind), so the entry is removed only when it still points at
	    // this bean; otherwise the newer session's entry is left in place.
	    if(myEJBObject.isIdentical(jndiRegisteredEJBObject)) {
		initCtx.unbind(myNameInJndi);
		cat.debug("Unbound JNDI Name:"+myNameInJndi.toString());
	    }

	} catch (NameNotFoundException exc) {
	    cat.debug("ignoring the following exception",exc);
	} catch (NamingException exc) {
	    cat.debug("ignoring the following exception",exc);
	} catch (RemoteException exc) {
	    cat.debug("ignoring the following exception",exc);
	}
	finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}
    }


    /**
     * Builds the session: captures the caller, opens JMS, creates the JNDI contexts for user and
     * application if they are missing, then binds this bean's Handle. Any failure becomes an
     * EJBException, and constructJndiName rejects an empty or "guest" user and an empty
     * application id.
     */
    public void ejbCreate(String appId)  {


	// create statsADmin instance so we
	// dont need to create it on demand
	cat.info("****************create statsAdmin ");
	statsAdmin = StatsAdmin.getInstance();
	if(statsAdmin != null){
	    statsAdminAvailable = true;
	}
	cat.info("****************statsAdminAvailable = "+statsAdminAvailable);


	// Caller identity comes from the WebLogic security context; it becomes the owner for all later
	// identity checks.
	String userName =  Security.getCurrentUser().toString();


	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.ejbCreate: user = "+userName+ " AppName = "+appId);

	InitialContext initCtx = null;
	try {
	    myUserId = userName;
	    if (userName.startsWith("server_"))
		isPrivilagedUser = true;

	    initCtx = new InitialContext();
	    QueueConnectionFactory qconFactory = (QueueConnectionFactory)
		initCtx.lookup(JMS_FACTORY);
	    qcon = qconFactory.createQueueConnection();
	    qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	    qcon.start();

	    // For user "user1" and app "editor" the components are javax, jms, user1, editor,
	    // UserSession, so get(2) is the user and get(3) the application.
	    myNameInJndi = constructJndiName(myUserId, appId, "UserSession");

	    cat.debug("Binding JNDI Name:"+myNameInJndi.toString());
	    try {
		// getPrefix(3) is javax.jms.user1; it is created here first because the application
		// context at getPrefix(4) is created beneath it in the next step.
		initCtx.lookupLink(myNameInJndi.getPrefix(3));
	    }
	    catch (NamingException exc) {

		// This is necessary to setup a tree structure in JNDI
		try {
		    cat.debug("Creating Subcontext for name:"+myNameInJndi.get(2));

		    initCtx.createSubcontext(myNameInJndi.getPrefix(3));
		}
		catch (NamingException exc2) {
		    throw new EJBException("Unable to bind UserSession in JNDI for user "
					   +myNameInJndi.get(2)+"\n"+exc2.toString());

		}
	    }


	    try {
		// getPrefix(4) is javax.jms.user1.editor, the context that holds the UserSession and queue
		// entries.
		initCtx.lookupLink(myNameInJndi.getPrefix(4));
	    }
	    catch (NamingException exc) {

		// This is necessary to setup a tree structure in JNDI
		try {
		    cat.debug("Creating Subcontext for name:"+myNameInJndi.get(3));

		    initCtx.createSubcontext(myNameInJndi.getPrefix(4));
		}
		catch (NamingException exc2) {
		    throw new EJBException("Unable to bind UserSession in JNDI for user "
					   +myNameInJndi.get(2)+" and application "+
					   myNameInJndi.get(3)+"\n"+
					   exc2.toString());
		}
	    }


	    // Bind the Handle
	    EJBObject ejbObject = ctx.getEJBObject();
	    Handle handle = ejbObject.getHandle();


	    try {
		// Both fields are set before binding so they are already filled if the rebind path below
		// returns early.
		myAppId = appId;
		myHandle = handle;
		initCtx.bind(myNameInJndi, handle);
		cat.debug("BOUND JNDI Name:"+myNameInJndi.toString());
	    }
	    catch (NameAlreadyBoundException exc) {
		// A binding already exists under this name; replace it
		// with this session's Handle.
		initCtx.rebind(myNameInJndi, handle);
		// The finally block still runs after this return and closes the context.
		return;
	    }
	    catch (NamingException exc) {
		throw new EJBException("Unable to bind UserSession with JNDI name "
				       +myNameInJndi.toString()+"\n"+exc.toString());
	    }
	}
	catch (NamingException exc) {
  	    cat.error("UserSessionBean.ejbCreate() got NamingException: ",
		      exc);
	    throw new EJBException("Unable to get InitialContext \n"+
				   exc.toString());
	}
	catch (JMSException exc) {
  	    cat.error("UserSessionBean.ejbCreate() got JMSException: ",
		      exc);
	    throw new EJBException("Could not create JMS QueueSession\n"+
				   exc.toString());
	}
	catch (RemoteException exc) {

	    cat.error("UserSessionBean.ejbCreate() got RemoteException: ", exc);
	    throw new EJBException("UserSessionBean.ejbCreate()"+ 
				   " got RemoteException:\n"+
				   exc.toString());
	}
	catch (Exception exc) {

	    cat.error("UserSessionBean.ejbCreate() got Exception: ", exc);
	    throw new EJBException(exc.toString());
	}
	finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }

	}
    }


    /**
     * Builds a compound name from user, application and suffix. Example: (" user1 ", "editor",
     * "queue") gives javax, jms, user1, editor, queue, printed as javax.jms.user1.editor.queue.
     * Throws a plain Exception for an empty or "guest" user id or an empty application id, both
     * checked after trimming.
     */
    private final Name constructJndiName(String userId, String appId, String suffix)
	throws Exception {

	if ((userId.trim().length()==0)||(userId.trim().equals("guest")))
	    throw new Exception("Cannot create queue for user with guest privilages");

	if (appId.trim().length()==0)
	    throw new Exception("Invalid app name");



	// These syntax properties make "." the separator and keep names case-sensitive, which is why
	// index 2 is the user and index 3 the application in every caller.
	Properties nameProps = new Properties();
	nameProps.put("jndi.syntax.direction", "left_to_right");
	nameProps.put("jndi.syntax.separator", ".");
	nameProps.put("jndi.syntax.ignorecase", "false");
	nameProps.put("jndi.syntax.escape", "\\");
	nameProps.put("jndi.syntax.trimblanks", "true");

	// Name is of the format  (javax.jms . userName . appName . suffix)
	CompoundName qName = new CompoundName(QUEUE, nameProps);


	qName.add(userId.trim());
	qName.add(appId.trim());
	qName.add(suffix);

	return qName;
	
    }


    /**
     * Registers the caller's queue as this session's listener. One queue per session: a second
     * call throws GFIExistsException. An entry already bound under the name is probed with a ping.
     * If the probe succeeds, the entry stays and the later bind fails with GFIExistsException. If
     * the probe fails with a JMS error, the entry is unbound so the bind can succeed. After a
     * successful bind, every remembered user is registered again so that their names gain the
     * queue entry too.
     */
    public void registerListenerQ(Queue queue) throws GFIExistsException {

	String userName =  Security.getCurrentUser().toString();
	verifyUserIdentity(userName);

	String qName = null;
	InitialContext initCtx = null;
	try {
	    if (myQueue != null)
		throw new GFIExistsException("A queue is already been registered");


	    initCtx = new InitialContext();

	    // construct JNDI name
	    try {
		qName = queue.getQueueName();
		this.qName = qName;
		cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.registerListenerQ: user = "+myUserId+ " APPNAME = "+myAppId+ " QNAME = "+qName);

		myQNameInJndi = constructJndiName(myUserId, myAppId, "queue");
	    }
	    catch (Exception exc) {
		throw new EJBException(exc.toString());
	    }

	    // Check if the queue has been created
	    Queue tqueue = null;
	    try {
		// The ping is an ObjectMessage holding UserSessionRemote.PING_MSG_TYPE, so whatever
		// listens on the queue also receives these next to the TextMessages from sendMsg.
		tqueue = (Queue)initCtx.lookup(myQNameInJndi);
		QueueSender qsender = qsession.createSender(tqueue);
		ObjectMessage msg = qsession.createObjectMessage();
		msg.setObject(new Integer(UserSessionRemote.PING_MSG_TYPE));
		qsender.send(msg);
	    }
	    catch (NamingException exc) {
		// No queue bound under this name
	    }
	    catch (JMSException exc) {
		// The bound queue could not be reached, drop the stale binding
		try {
		    myQueue = null;
		    initCtx.unbind(myQNameInJndi);
		}
		catch (NameNotFoundException exc2){
		}
	    }

	    cat.debug("Binding JNDI Name:"+myQNameInJndi.toString());
	    
	    // Check if JNDI subContexts are to be created
	    try {
		// Same two-level subcontext creation as in ejbCreate, needed when this queue name is built
		// before any UserSession name exists for the user and application.
		initCtx.lookupLink(myQNameInJndi.getPrefix(3));
	    }
	    catch (NamingException exc) {

		// This is necessary to setup a tree structure in JNDI
		try {
		    cat.debug("Creating Subcontext for name:"+myQNameInJndi.get(2));

		    initCtx.createSubcontext(myQNameInJndi.getPrefix(3));

		}
		catch (NamingException exc2) {
		    throw new EJBException("Unable to bind queue in JNDI for user "
					   +myQNameInJndi.get(2)+"\n"+exc2.toString());

		}
	    }


	    try {
		initCtx.lookupLink(myQNameInJndi.getPrefix(4));
	    }
	    catch (NamingException exc) {

		// This is necessary to setup a tree structure in JNDI
		try {
		    cat.debug("Creating Subcontext for name:"+myQNameInJndi.get(3));

		    initCtx.createSubcontext(myQNameInJndi.getPrefix(4));

		}
		catch (NamingException exc2) {
		    throw new EJBException("Unable to bind queue in JNDI for user "
					   +myQNameInJndi.get(2)+" and application "+
					   myQNameInJndi.get(3)+"\n"+
					   exc2.toString());
		}
	    }


	    // Bind the Handle of the listening Queue
	    try {
		// myQueue is set before the bind because reRegisterAllUsers, reached only after a
		// successful bind, depends on it being non-null to bind the users' queue names.
		myQueue = queue;
		initCtx.bind(myQNameInJndi, queue);
		cat.debug("BOUND JNDI Name:"+myQNameInJndi.toString());

		// Now the listener Q has been created, all registered users
		// if any will have to reRegister themselves so as to
		// get their reply MSGs
		reRegisterAllUsers();
	    }
	    catch (NameAlreadyBoundException exc) {
		// Clears myQueue again so a failed bind leaves the session without a listener and a retry
		// is allowed.
		myQueue = null;
		throw new GFIExistsException("Queue name "+myQNameInJndi.toString()
				       +" already exists in the JNDI tree.");
	    }
	    catch (NamingException exc) {
		myQueue = null;
		throw new EJBException("Unable to bind Queue with JNDI name "
				       +myQNameInJndi.toString()+"\n"+exc.toString());
	    }    
	}
	catch (NamingException exc) {
  	    cat.error("UserSessionBean.registerListenerQ() got NamingException: ",
		      exc);
	    throw new EJBException("got NamingException "+
				   exc);
	}
	finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}
		    
    }

 


    /**
     * Removes the listener queue. The registered users are unregistered first, while myQueue is
     * still set, so their queue entries are removed as well. With no queue registered it returns
     * quietly.
     */
    public void unregisterListenerQ() throws GFIDoesNotExistException{

	String userName =  Security.getCurrentUser().toString();

	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.unregisterListenerQ: user = "+userName);

	verifyUserIdentity(userName);
	unRegisterAllUsers();

	InitialContext initCtx = null;
	try {
	    if (myQueue == null)
		return;

	    initCtx = new InitialContext();

	    // Check if the queue has been created
	    try {
		Queue tqueue = (Queue)initCtx.lookup(myQNameInJndi);

		// Only remove the entry if the bound queue is our own
		cat.debug("myQueue = "+myQueue +" "+myQueue.hashCode()+" tqueue = "+tqueue +" "+tqueue.hashCode());
		// Compares provider queue names, so an entry holding a different session's queue is left
		// in place and myQueue stays set.
		if(myQueue.getQueueName().equals(tqueue.getQueueName())) {
		    myQueue = null;
		    initCtx.unbind(myQNameInJndi);
		    cat.debug("Unbound JNDI Name:"+myQNameInJndi.toString());
		}
	    }
	    catch (NameNotFoundException exc) {
		// A vanished entry is reported to the caller while myQueue keeps its value.
		throw new GFIDoesNotExistException("JNDI name "+myQNameInJndi+" does not exist");
	    }
	    catch (JMSException exc){
		// The queue is bound but cannot be accessed
		cat.debug("ignoring the following exception",exc);
	    }
	}
	catch (NamingException exc) {
	    // Ignore this exception.
	    cat.debug("ignoring the following exception",exc);
	}

	finally {
	    try {
		// On the early return above initCtx is still null, and the resulting NullPointerException
		// is swallowed here.
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}
    }



    /**
     * Sends xmlMsg as a TextMessage to the queue bound for (userId, destAppId). When it is not
     * one-way and this session has a listener, that queue goes in JMSReplyTo so the receiver can
     * answer. Sending to another user's queue needs a privileged owner. JMS failures become
     * GFIDoesNotExistException, as the receiver may have gone away.
     */
    public void sendMsg(String userId, String destAppId, String xmlMsg, boolean isOneway)
	throws GFIDoesNotExistException{

	String userName =  Security.getCurrentUser().toString();

 	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.sendMsg: user = "+userName+" DEST_APPNAME = "+destAppId);

	verifyUserIdentity(userName);
	verifyIfPrivilagedOperation(userId);

 	InitialContext initCtx = null;
	Name destQNameInJndi = null;
	try {
	    initCtx = new InitialContext();
 	    try{
		destQNameInJndi = constructJndiName(userId, destAppId, "queue");
	    }
	    catch(Exception exc){
		throw new EJBException(exc.toString());
	    }

	    Queue queue;
	    try {
		queue = (Queue)initCtx.lookup(destQNameInJndi);
	    }
	    catch(NamingException exc){
		// Could not find a queue in the JNDI tree
		try { 
		    initCtx.lookupLink(destQNameInJndi.getPrefix(3));
		    
		}
		catch (NamingException exc2) {
		    // The user has no queue created yet.
		    throw new GFIDoesNotExistException("The user "+
						       destQNameInJndi.get(2)+
						       " has no queue created.");
		}

		try {
		    initCtx.lookupLink(destQNameInJndi.getPrefix(4));
		}
		catch (NamingException exc2) {
		    // Queue does not exist for that application
		    throw new GFIDoesNotExistException("The application "+
						       destQNameInJndi.get(3)+
						       " for user "+
						       destQNameInJndi.get(2)+
						       " has no queue created.");
		}

		throw new GFIDoesNotExistException("Could not find the listener Q in "+
						   " JNDI tree for application "+
						   destQNameInJndi.get(3)+
						   " for user "+
						   destQNameInJndi.get(2));

	    }


	    QueueSender qsender = qsession.createSender(queue);
	    TextMessage msg = qsession.createTextMessage();
	    msg.setText(xmlMsg);
	    if ((!isOneway) && (myQueue != null))
		msg.setJMSReplyTo(myQueue);
	    
	    qsender.send(msg);


	    cat.info("********************** msg sent");
	    // The send event is recorded with destination and own application only after send returned
	    // without error.
	    if(statsAdminAvailable){
		statsAdmin.processMsgSentEvent(destAppId, myAppId);
		cat.info("********************** sending msg event");
	    }

	}
	catch (JMSException exc) {
	    cat.info("Got JMSException: ",exc);
	    throw new GFIDoesNotExistException("Could not send Msg to the destination App."+
					       " It might have exited.");

	}
	catch (NamingException exc) {
	    cat.info("UserSessionBean.sendMsg() got NamingException: ", exc);
	    throw new EJBException("got NamingException "+exc);

	}
	finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}

    }


    /**
     * Reports whether a live session is bound for (userId, destAppId): false when no Handle is
     * bound or when resolving the Handle to its EJB object throws RemoteException, true otherwise.
     * Bad names turn into an EJBException instead of false.
     */
    public boolean isConnected(String userId, String destAppId) {

	String userName =  Security.getCurrentUser().toString();

 	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.isConnected: user = "+userName+" DEST_APPNAME = "+destAppId);

	verifyUserIdentity(userName);
	verifyIfPrivilagedOperation(userId);

	InitialContext initCtx = null;
	Name destNameInJndi = null;
	Handle handle = null;
	try {
 	    destNameInJndi = constructJndiName(userId, destAppId, "UserSession");
	    initCtx = new InitialContext();
	}
	catch (Exception exc) {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
 	    throw new EJBException(exc.toString());
	}

	// Lookup the Handle bound for the destination session
	try {
	    handle = (Handle)initCtx.lookup(destNameInJndi);
	}
	catch(NamingException exc) {
	    return false;
	}
	finally {
	    try {
		// The context is closed before the Handle is used, which only needs the Handle itself.
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}
	    
	// Check to see if a call to the remote interface returns a valid object
	try {
	    handle.getEJBObject();
	}
	catch (RemoteException exc) {
	    return false;
	}
	return true;
    }


    /**
     * Reports whether (userId, destAppId) has a reachable listener by actually sending a ping:
     * false when no queue is bound or the send fails, true once the send succeeds. Each call
     * therefore delivers one ping to the listener.
     */
    public boolean isListening(String userId, String destAppId) {

	String userName =  Security.getCurrentUser().toString();

 	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.isListening: user = "+userName+" DEST_APPNAME = "+destAppId);

	verifyUserIdentity(userName);
	verifyIfPrivilagedOperation(userId);

  	InitialContext initCtx = null;
 	Name destQNameInJndi = null;
	try {
	    try {
		destQNameInJndi = constructJndiName(userId, destAppId, "queue");
		initCtx = new InitialContext();
	    }
	    catch(Exception exc) {
		throw new EJBException(exc.toString());
	    }

	    Queue queue;
	    try {
		queue = (Queue)initCtx.lookup(destQNameInJndi);
	    }
	    catch(NamingException exc) {
		// We could not get queue
		return false;
	    }

	    QueueSender qsender = qsession.createSender(queue);
	    ObjectMessage qobj = qsession.createObjectMessage();
	    qobj.setObject(new Integer(UserSessionRemote.PING_MSG_TYPE));	    
	    qsender.send(qobj);
	}
 	catch (JMSException exc) {
	    // This could indicate that the VM listening on this queue is down 
 	    return false;
 	}
	finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}
	
	// The msg was sent successfully.
	return true;
    }




    /**
     * Points userId's names for this session's application at this session: the UserSession entry
     * always, and the queue entry only if a listener queue exists. Rebind is used, so any earlier
     * entry under those names is replaced. The id is remembered in both cases so
     * reRegisterAllUsers can add the queue entry later.
     */
    public void registerUser(String userId) {

	String userName =  Security.getCurrentUser().toString();
	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.registerUser: user = "+userName);

	verifyUserIdentity(userName);
	verifyIfPrivilagedOperation(userId);

	InitialContext initCtx = null;
	Name nameInJndi = null;
	Name qNameInJndi = null;
	try {
	    nameInJndi = constructJndiName(userId, myAppId, "UserSession");
	}
	catch (Exception exc) {
	    cat.info("registerUser(): got exception: ", exc);
	    throw new EJBException(exc.toString());
	}

	cat.debug("Binding JNDI Name:"+nameInJndi.toString());
	try {
	    initCtx = new InitialContext();
	    initCtx.lookupLink(nameInJndi.getPrefix(3));
	}
	catch (NamingException exc) {

	    // This is necessary to setup a tree structure in JNDI
	    try {
		cat.debug("Creating Subcontext for name:"+nameInJndi.get(2));

		initCtx.createSubcontext(nameInJndi.getPrefix(3));
	    }
	    catch (NamingException exc2) {
		throw new EJBException("Unable to bind UserSession in JNDI for user "
				       +nameInJndi.get(2)+"\n"+exc2.toString());

	    }
	}


	try {
	    initCtx.lookupLink(nameInJndi.getPrefix(4));
	}
	catch (NamingException exc) {

	    // This is necessary to setup a tree structure in JNDI
	    try {
		cat.debug("Creating Subcontext for name:"+nameInJndi.get(3));

		initCtx.createSubcontext(nameInJndi.getPrefix(4));
	    }
	    catch (NamingException exc2) {
		throw new EJBException("Unable to bind UserSession in JNDI for user "
				       +nameInJndi.get(2)+" and application "+
				       nameInJndi.get(3)+"\n"+
				       exc2.toString());
	    }
	}


	// Bind the Handle
	try {
	    initCtx.rebind(nameInJndi, myHandle);
	    cat.debug("BOUND JNDI Name:"+nameInJndi.toString());
	}
	catch (NamingException exc) {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	    throw new EJBException("Unable to bind UserSession with JNDI name "
				   +nameInJndi.toString()+"\n"+exc.toString());
	}    


	// If the listening queue has not been created remember to
	// re register at a later time and return
	if(myQueue == null) {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	    registerdUsersT.put(userId, userId);
	    return;
	}

	    
	// Bind the Q
	try {
	    qNameInJndi = constructJndiName(userId, myAppId, "queue");
	}
	catch (Exception exc) {
	    cat.info("registerUser(): got exception: ", exc);
	    throw new EJBException(exc.toString());
	}


	// Bind the Handle of the listening Queue
	try {
	    initCtx.rebind(qNameInJndi, myQueue);
	    cat.debug("BOUND JNDI Name:"+qNameInJndi.toString());
	}
	catch (NamingException exc) {
	    throw new EJBException("Unable to bind Queue with JNDI name "
				   +qNameInJndi.toString()+"\n"+exc.toString());
	} finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}


	registerdUsersT.put(userId, userId);
    }




    /**
     * Undoes registerUser for one recorded id; ids never registered are ignored. Each entry is
     * removed only if it still belongs to this session (same EJB object, or same queue name), so
     * entries bound since then by another session stay. Naming errors are logged and ignored.
     */
    public void unRegisterUser(String userId) {

	String userName =  Security.getCurrentUser().toString();
	cat.debug(">>> "+getEJBObjectId()+": "+"UserSession.unRegisterUser: user = "+userName);

	verifyUserIdentity(userName);
	verifyIfPrivilagedOperation(userId);

	// If user is currently not registered return
	if(registerdUsersT.get(userId) == null)
	    return;
	

	Name nameInJndi = null;
	Name qNameInJndi = null;
	try {
	    nameInJndi = constructJndiName(userId, myAppId, "UserSession");
	    qNameInJndi = constructJndiName(userId, myAppId, "queue");
	}
	catch (Exception exc) {
	    cat.info("unRegisterUser(): got exception: ", exc);
	    throw new EJBException(exc.toString());
	}

	InitialContext initCtx = null;
	try {
		initCtx = new InitialContext();

		// Lookup the Handle bound for this user and application.
		try {
		    Handle thandle = (Handle)initCtx.lookup(nameInJndi);

		    EJBObject jndiRegisteredEJBObject = thandle.getEJBObject();
		    EJBObject myEJBObject = ctx.getEJBObject();

		    if(myEJBObject.isIdentical(jndiRegisteredEJBObject)) {
			initCtx.unbind(nameInJndi);
			cat.debug("Unbound JNDI Name:"+nameInJndi.toString());
		    }

		} catch (NameNotFoundException exc) {
		    cat.debug("ignoring the following exception",exc);
		    
		} catch (NamingException exc) {
		    cat.debug("ignoring the following exception",exc);
		} catch (RemoteException exc) {
		    cat.debug("ignoring the following exception",exc);
		}
		

		// No listening queue registered, nothing more to remove
		if(myQueue == null) {
		    return;
		}
	    
		
		// Get rid of the Q
 		try {
		    // Same provider-name comparison as in unregisterListenerQ, since the queue entry may
		    // have been rebound by another session.
		    Queue tqueue = (Queue)initCtx.lookup(qNameInJndi);
		    if(myQueue.getQueueName().equals(tqueue.getQueueName())) {
			initCtx.unbind(qNameInJndi);
			cat.debug("Unbound JNDI Name:"+qNameInJndi.toString());
		    }
		}
		catch (NameNotFoundException exc){
		    cat.debug("ignoring the following exception",exc);		
		}
		catch (JMSException exc){
		    // The queue is bound but cannot be accessed
		    cat.debug("ignoring the following exception",exc);
		}
		catch (NamingException exc) {
		    // Ignore this exception
		    cat.debug("ignoring the following exception",exc);
		}


	} catch (NamingException exc) {
	    // Ignore this exception.
	    cat.debug("ignoring the following exception",exc);
	} finally {
	    try {
		initCtx.close();
	    }
	    catch (Exception e) {
	    }
	}


	// Forgets the id only after its JNDI entries were handled.
	registerdUsersT.remove(userId);
	return;
    }


    /**
     * Called after a successful queue bind; calling registerUser again now that myQueue is set
     * adds the queue entry for each remembered id. Failures for one id are logged and the loop
     * continues.
     */
    private void reRegisterAllUsers() {

	Enumeration e = registerdUsersT.keys();
	while (e.hasMoreElements()){
	    try {
		registerUser((String)e.nextElement());
	    } catch(Exception exc) {
		cat.debug("reRegisterAllUsers(): ignoring the following exception",exc);
		// Ignore any exceptions
	    }
	}
	return;
    }


    /**
     * Called before the listener queue is removed; each recorded id has its entries removed, and
     * the table is cleared at the end whether or not single removals failed.
     */
    private void unRegisterAllUsers() {

	Enumeration e = registerdUsersT.keys();
	while (e.hasMoreElements()){
	    try {
		unRegisterUser((String)e.nextElement());
	    } catch(Exception exc) {
		cat.debug("unRegisterAllUsers(): ignoring the following exception",exc);
	    }
	}
	registerdUsersT.clear();
	return;
    }



    /**
     * Rejects any call whose current user differs from the owner captured in ejbCreate, with an
     * EJBException.
     */
    private void verifyUserIdentity(String userName) {

 	if (!myUserId.equals(userName)) {
 	    throw new EJBException("Could not verify identity for user "+userName);
 	}

    }



    /**
     * Acting on one's own id always passes; for another id the owner must be privileged. Example:
     * owner "server_x" targeting "user2" passes, owner "user1" targeting "user2" gets a
     * SecSvcRuntimeException.
     */
    private void verifyIfPrivilagedOperation(String userName) {

 	if (!myUserId.equals(userName)) {
 	    if(!isPrivilagedUser)
 		throw new SecSvcRuntimeException(new SecSvcException("This operation can be performed only by a privilaged user !!!"));
	}

    }


    /**
     * Log tag only: the hash code of this bean's EJB object, so it needs the session context to be
     * set.
     */
    private String getEJBObjectId() {

	EJBObject ejbObject = ctx.getEJBObject();
	return String.valueOf(ejbObject.hashCode());
    }

}
