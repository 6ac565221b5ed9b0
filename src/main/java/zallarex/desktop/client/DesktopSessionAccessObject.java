/*
 * Wraps a remote UserSession EJB for the desktop client. It looks up the home through JNDI,
 * creates a session bean under the application name, and forwards queue registration, messages,
 * status queries and user registration to it. Each forwarding method binds lazily when no session
 * is held. On a RemoteException it sleeps, tears down the session and context with unbind, and
 * loops until the attempt count runs out. Security runtime failures surface as the checked
 * SecSvcException, and every successful bind ends by calling replay on the comm agent.
 */
package zallarex.desktop.client;

import zallarex.desktop.ejb.UserSession.UserSessionHome;
import zallarex.desktop.ejb.UserSession.UserSessionRemote;
import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFIExistsException;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcRuntimeException;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

// Client-side access to the UserSession EJB
public final class DesktopSessionAccessObject {
	static Category cat = Category.getInstance(
			DesktopSessionAccessObject.class.getName());
        static {
            // Console logging at WARN is installed only when the root category has no appenders
            // yet, so an existing log4j setup is left untouched.
            if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
                BasicConfigurator.configure();
                Category.getRoot().setPriority(Priority.WARN);
            }
        }

        private InitialContext initCtx = null;
        /**
         * The environment is kept apart from the context because unbind nulls initCtx, and bind
         * then rebuilds a fresh context from these same settings.
         */
        private Hashtable ctxEnv = null;
        private String appName;
	private UserSessionHome userSessionHome;
	private UserSessionRemote userSession = null;
	private DTCommAgent theCommAgent = null;
	private int retryDelay = 5000;// milliseconds
	/**
	 * This counts total attempts, not extra retries: with 2, a failing call runs once, sleeps
	 * retryDelay, then runs once more before giving up; with 1 or less there is no retry at all.
	 */
	private int numberOfRetries = 2;

	DesktopSessionAccessObject(InitialContext initCtxIp, String appName, DTCommAgent theCommAgent)
			throws GFISystemException {
		try {
			initCtx = initCtxIp;
			// A NamingException from reading the environment, or a RemoteException from the first
			// bind, aborts construction as a GFISystemException.
			ctxEnv = initCtxIp.getEnvironment();
			this.appName = appName;
                        // Must be assigned before bind, since bind calls replay on it.
                        this.theCommAgent = theCommAgent;
			bind();
		} catch (javax.naming.NamingException exc) {
			cat.error("DesktopSessionAccessObject() got exception: ", exc);
			throw new GFISystemException(1, exc.toString(), 2, false);
		} catch (java.rmi.RemoteException exc) {
			cat.error("DesktopSessionAccessObject() got exception: ", exc);
			throw new GFISystemException(1, exc.toString(), 2, false);
		}
	}

	/**
	 * Every forwarding method below repeats this loop; only the remote call and the log text
	 * differ.
	 */
	void registerQ(javax.jms.Queue queue) throws GFIExistsException,
			SecSvcException, GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				// Null here on the first call after a failed retry or an explicit unbind, so the
				// session is recreated before use.
				if (userSession == null) {
					bind();
				}

				userSession.registerListenerQ(queue);

				return;
			} catch (java.rmi.RemoteException exc) {
				cat.error("registerQ() got exception: ", exc);

				// With the defaults, counter is 1 on the first failure (1 < 2, retry) and 2 on the
				// second (throw).
				if (counter < numberOfRetries) {
					try {
						// An interrupt cuts the wait short and is ignored; the retry still
						// happens.
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					// Dropping both the session and the context forces the next pass to rebind
					// from scratch.
					unbind();
					cat.info("Retrying registerQ() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("registerQ() got SecSvcRuntimeException: ", exc);
				// A wrapped SecSvcException is rethrown as itself; any other cause is wrapped in a
				// new SecSvcException.
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	/**
	 * Only a normal return ends the loop, so a retried send can reach the remote side more than
	 * once if the first call failed after delivery.
	 */
	void sendMsg(String userId, String destAppName, String xmlRequest,
			boolean isOneway) throws GFIDoesNotExistException, SecSvcException,
			GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				if (userSession == null) {
					bind();
				}

				userSession.sendMsg(userId, destAppName, xmlRequest, isOneway);

				return;
			} catch (java.rmi.RemoteException exc) {
				cat.error("sendMsg() got exception: ", exc);

				if (counter < numberOfRetries) {
					try {
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					unbind();
					cat.info("Retrying sendMsg() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("sendMsg() got SecSvcRuntimeException: ", exc);
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	boolean isConnected(String userId, String destAppName)
			throws SecSvcException, GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				if (userSession == null) {
					bind();
				}

				// The remote answer is returned as is; failures follow the same retry path as the
				// void methods.
				return userSession.isConnected(userId, destAppName);
			} catch (java.rmi.RemoteException exc) {
				cat.error("isConnected() got exception: ", exc);

				if (counter < numberOfRetries) {
					try {
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					unbind();
					cat.info("Retrying isConnected() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("isConnected() got SecSvcRuntimeException: ", exc);
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	boolean isListening(String userId, String destAppName)
			throws SecSvcException, GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				if (userSession == null) {
					bind();
				}
				// Same retry and security-unwrapping rules as isConnected.
				return userSession.isListening(userId, destAppName);
			} catch (java.rmi.RemoteException exc) {
				cat.error("isListening() got exception: ", exc);

				if (counter < numberOfRetries) {
					try {
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					unbind();
					cat.info("Retrying isListening() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("isListening() got SecSvcRuntimeException: ", exc);
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	/**
	 * Registration is forwarded to the current session, binding first if none is held.
	 */
	void registerUser(java.lang.String userId) throws SecSvcException,
			GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				if (userSession == null) {
					bind();
				}

				userSession.registerUser(userId);

				return;
			} catch (java.rmi.RemoteException exc) {
				cat.error("registerUser() got exception: ", exc);

				if (counter < numberOfRetries) {
					try {
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					unbind();
					cat.info("Retrying registerUser() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("registerUser() got SecSvcRuntimeException: ", exc);
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	void unRegisterUser(java.lang.String userId) throws SecSvcException,
			GFISystemException {
		int counter = 0;

		while (true) {
			counter++;

			try {
				if (userSession == null) {
					bind();
				}

				// Retries here also rebind, so the unregistration may run on a session other than
				// the one that registered the user.
				userSession.unRegisterUser(userId);
				return;
			} catch (java.rmi.RemoteException exc) {
				cat.error("unRegisterUser() got exception: ", exc);

				if (counter < numberOfRetries) {
					try {
						Thread.currentThread().sleep(retryDelay);
					} catch (InterruptedException exc2) {
					}

					unbind();
					cat.info("Retrying unRegisterUser() ...");
				} else {
					throw new GFISystemException(1, exc.toString(), 2, false);
				}
			} catch (SecSvcRuntimeException exc) {
				cat.error("unRegisterUser() got SecSvcRuntimeException: ", exc);
				if (exc.getRootCause() != null
						&& exc.getRootCause() instanceof SecSvcException)
					throw (SecSvcException) (exc.getRootCause());
				else
					throw new SecSvcException(exc);
			}
		}
	}

	/**
	 * Failures of the lookup or of create are rethrown as RemoteException, which the callers'
	 * loops treat as retriable.
	 */
	void bind() throws java.rmi.RemoteException, GFISystemException {
		String userSessionJndiName = "ZallaRex.desktop.UserSession";

		try {
			// After unbind the context is null, so one is rebuilt from the saved environment.
			if (initCtx == null) {
				initCtx = new InitialContext(ctxEnv);
			}

                        Object obj = initCtx.lookup(userSessionJndiName);
			// The lookup result is narrowed before the cast, as RMI-IIOP stubs require.
			userSessionHome = (UserSessionHome) (PortableRemoteObject.narrow(
                                obj, UserSessionHome.class));
			cat.info("Bound to UserSessionHome");

			userSession = userSessionHome.create(appName);
			cat.info("UserSession created");
			// Runs after each new session, including those made during retries and in the
			// constructor.
			theCommAgent.replay();
		} catch (javax.naming.NamingException exc) {
			cat.error("DesktopSessionAccessObject.bind():\n\t", exc);
			throw new java.rmi.RemoteException("JNDI lookup failed for "
					+ userSessionJndiName);
		} catch (javax.ejb.CreateException exc) {
			cat.error("DesktopSessionAccessObject.bind():\n\t", exc);
			throw new java.rmi.RemoteException(
					"Could not create UserSessionBean:\n\t" + exc);
		}
	}

	void unbind() {
		if (userSession != null) {
			try {
				// The listener queue is unregistered before the bean is removed; the bean is
				// removed even when that fails.
				try {
					userSession.unregisterListenerQ();
				} catch (Exception exc) {
					cat.info("DesktopSessionAccessObject.unbind() got Exception: ",
							exc);
				}
				userSession.remove();
			} catch (Exception exc) {
				cat.info("DesktopSessionAccessObject.unbind() got Exception: ",
						exc);
			} finally {
				// Clearing the field in finally means the next call always rebinds, even when
				// remove failed.
				userSession = null;
			}
		}

		try {
			// If initCtx is already null the resulting exception is swallowed, leaving it null.
			initCtx.close();
			initCtx = null;
		} catch (Exception exc) {
		}
	}

	/**
	 * Garbage collection releases the remote session the same way an explicit unbind does.
	 */
	protected void finalize() {
		unbind();
	}

	InitialContext getCtx() {
            return initCtx;
	}

        /**
         * The previous context is closed, ignoring failures, but the session is not rebound and
         * ctxEnv is not updated. A later unbind therefore rebuilds from the original environment.
         */
        void setupInitCtx(InitialContext ctx) {
            if (initCtx != null) {
                try {
                    initCtx.close();
                } catch (Exception exc) {}
            }
            initCtx = ctx;
        }

	int getRetryInterval() {
		return retryDelay;
	}

	int getRetryNumber() {
		return numberOfRetries;
	}

	/**
	 * Milliseconds. It is passed to Thread.sleep on every later retry, so it takes effect on the
	 * next failure.
	 */
	void setRetryInterval(int intval) {
		retryDelay = intval;
	}

	/**
	 * Total attempts per call, as explained at the field.
	 */
	void setRetryNumber(int number) {
		numberOfRetries = number;
	}
}
