package zallarex.desktop.ejb.UserSession;

import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFIExistsException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.jms.Queue;

/**
 * The Interface exposing the user session bean remote methods.
 */
public interface UserSessionRemote extends EJBObject {

	/** the ping message type */
	public static final int PING_MSG_TYPE = 1;

	/**
	 * Register a listener queue.
	 * 
	 * @param replyQ
	 *            the queue to register
	 * 
	 * @throws GFIExistsException
	 * @throws RemoteException
	 */
	public void registerListenerQ(Queue replyQ)
			throws GFIExistsException, RemoteException;

	/**
	 * Unregister the listener queue.
	 * 
	 * @throws GFIDoesNotExistException
	 * @throws RemoteException
	 */
	public void unregisterListenerQ() throws GFIDoesNotExistException,
			RemoteException;

	/**
	 * Send an intra application message to the specified target users session.
	 * 
	 * @param userId
	 *            the target user name
	 * @param destAppId
	 *            the target application
	 * @param xmlMsg
	 *            the message content
	 * @param isOneway
	 *            true for a message that wants no reply
	 * 
	 * @throws GFIDoesNotExistException
	 * @throws RemoteException
	 */
	public void sendMsg(String userId, String destAppId,
			String xmlMsg, boolean isOneway)
			throws GFIDoesNotExistException, RemoteException;

	/**
	 * Determine if the specified user is connected with the specified target
	 * application.
	 * 
	 * @param userName
	 *            the user name
	 * @param targetAppName
	 *            the application name
	 * 
	 * @return true if the user is connected
	 * 
	 * @throws RemoteException
	 */
	public boolean isConnected(String userName, String targetAppName)
			throws RemoteException;

	/**
	 * Determine if the specified user is listening for the specified target
	 * application.
	 * 
	 * @param userName
	 *            the user name
	 * @param targetAppName
	 *            the target application name
	 * 
	 * @return true if the user is listening
	 * 
	 * @throws RemoteException
	 */
	public boolean isListening(String userName, String targetAppName)
			throws RemoteException;

	/**
	 * Register a user.
	 * 
	 * @param userName
	 *            the user name to register
	 * 
	 * @throws RemoteException
	 */
	public void registerUser(String userName) throws RemoteException;

	/**
	 * Unregister a user.
	 * 
	 * @param userName
	 *            the user name to unregister
	 * 
	 * @throws RemoteException
	 */
	public void unRegisterUser(String userName) throws RemoteException;
}
