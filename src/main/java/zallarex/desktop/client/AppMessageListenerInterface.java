package zallarex.desktop.client;

public interface AppMessageListenerInterface {
	// Handle the incoming request and return a response
	public GFIGenericMsg handleRequest(GFIGenericMsg requestMsg);
	// Handle a message received for this listener
	public void handleMsg(GFIGenericMsg m);
}
