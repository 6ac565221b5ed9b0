package zallarex.desktop.client;

import java.util.EventObject;

/**
 * Defines Login Completion Event for Enhanced SSO Login notification.
 *
 */
public class SSOEnhancedLoginWindowCompleteEvent extends java.util.EventObject {
    private String appId;
    private SSOAgent ssoAgent;
	/**
	 * Creates a SSOEnhancedLoginWindowCompleteEvent object with an SSO agent.
	 * @param source The application id on which the Event initially occurred.
	 * @param ssoAgent The SSOAgent object to be passed to the eventListener.
	 */
	public SSOEnhancedLoginWindowCompleteEvent(Object source, SSOAgent ssoAgent) {
		super(source);
		// The source must be a String application id. Any other type fails here with
		// ClassCastException, and EventObject rejects a null source.
		appId = (String)source;
		this.ssoAgent = ssoAgent;
	}
    /**
     * Returns the application id.
     * @return the application id given as the event source
     */
    public  String getAppId() {
        return appId;
    }
    public  SSOAgent getSSOAgent() {
        return ssoAgent;
    }
}
