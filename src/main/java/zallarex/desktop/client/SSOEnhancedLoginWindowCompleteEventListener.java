package zallarex.desktop.client;

import java.util.EventListener;

/**
 * Provides an interface for Login completion Event callback.
 *
 */
public interface SSOEnhancedLoginWindowCompleteEventListener extends EventListener {
	/**
	 * Called once login completes; the event carries the application id and the SSO agent.
	 */
	public void loginCompleted(SSOEnhancedLoginWindowCompleteEvent evt);
}
