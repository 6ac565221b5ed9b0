/*
 * Bridges text requests arriving from a socket server to sign-on and messaging agents, and sends
 * results back as XML over a fresh outbound socket. Dispatch splits each request on '^' and pulls
 * an object name, a function name and an optional parameter list out of a SOAP-style envelope with
 * a pull parser. It then picks or lazily creates the matching agent and calls the function either
 * by reflection or directly for login, sendMsg and listen. The agents, URL, app id and write host
 * and port live in static fields shared by every instance, so a login must create the sign-on
 * agent before the messaging agent is built from it. Login outcomes and incoming messages are
 * reported through sendOverSockets, which opens one connection per message.
 */
package zallarex.desktop.DTIGateway;

import zallarex.desktop.client.AppMessageListenerInterface;
import zallarex.desktop.client.DTCommAgent;
import zallarex.desktop.client.GFIGenericMsg;
import zallarex.desktop.client.SSOAgent;
import zallarex.desktop.client.SSOLoginWindow;
import zallarex.entities.EntityParser;
import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.ExcessiveFailedLoginAttempts;
import zallarex.security.exception.ImmedPWChangeRequired;
import zallarex.security.exception.PermissionDenied;
import zallarex.security.exception.PwExpired;
import zallarex.security.exception.PwMustChange;
import zallarex.security.exception.UserDisabled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class DTIGateway implements AppMessageListenerInterface
{

	/**
	 * Default server address, overwritten by the first constructor and by the SSOAgent request
	 * that creates the agent.
	 */
	public static String URL = "t3://localhost:7001";
	public static String appId = null;

	/**
	 * Shared across instances; once set, later SSOAgent requests reuse it and their app id and URL
	 * parameters are not read.
	 */
	public static SSOAgent ssoAgent		= null ;
	/**
	 * Created on the first DTCommAgent request or after a successful login, from whatever ssoAgent
	 * holds at that moment.
	 */
	public static DTCommAgent dtcAgent	= null ;

	/**
	 * Port, and below it host, that sendOverSockets connects to for every reply; only the second
	 * constructor sets the host.
	 */
	public static int writeSocket ;
	public static String writeSocketHostName ;

	DTIGateway(String url, String appId, int writeSocket)
	{
		if( url == null )
			throw new IllegalArgumentException("url must be non-null") ;
		if( appId == null )
			throw new IllegalArgumentException("appid must be non-null") ;

		DTIGateway.URL = url ;
		DTIGateway.appId = appId ;
		DTIGateway.writeSocket = writeSocket;
	}

	/**
	 * Clears URL and appId, so they stay null until an SSOAgent request supplies them, and an
	 * earlier SSOLoginWindow request passes nulls to the login window.
	 */
	DTIGateway(String _hostName, int _writeSocket)
	{

		DTIGateway.URL = null ;
		DTIGateway.appId = null ;
		DTIGateway.writeSocket = _writeSocket;
		DTIGateway.writeSocketHostName = _hostName;

	}

	/**
	 * Opens a new connection per call, writes the XML plus a line separator, then closes it; any
	 * failure, such as nothing listening on the port, is printed and dropped, so callers never see
	 * it.
	 */
	private void sendOverSockets(String xmlStr)
	{
		try
		{
		EntityParser.getInstance();

		System.out.println("In sendOverSockets") ;

		Socket sock = new Socket(DTIGateway.writeSocketHostName, DTIGateway.writeSocket);
		System.out.println("Got Connection ") ;

      	PrintStream ps = new PrintStream(sock.getOutputStream());
      	ps.println(xmlStr);
      	ps.flush();
      	sock.close();
		}
		catch( Exception exc )
		{
			System.out.println("Got Exception in sendOverSockets ") ;
			exc.printStackTrace() ;
		}
	}
  	/**
  	 * Reads only the first line from the socket; returns null at end of stream or on an I/O error.
  	 */
  	public String getMessage(Socket sock)
  	{
		BufferedReader receiveRead = null; 
		try
		{
  			receiveRead = new BufferedReader(new InputStreamReader(sock.getInputStream()));
    		return (receiveRead.readLine());
	    }
    	catch(Exception ex)
    	{
    		System.err.println("Exception "+ ex);
		    ex.printStackTrace();
		}
		return null;
	}
	public void Dispatch(String inputStr)
    {

    	String method_name = null;

		try
		{
		// Input is the SOAP envelope, optionally followed by '^' and the generic message XML
   		StringTokenizer tokenizer = new StringTokenizer(inputStr, "^");
   		String xmlStr = null;
   		String genericXmlStr = null;
   		// An empty input or one made only of '^' makes nextToken throw, which the generic handler
   		// below prints; empty pieces are skipped, and any piece after the second is ignored.
   		xmlStr = (tokenizer.nextToken()).trim();
   		if( tokenizer.hasMoreTokens() )
   		{
   			genericXmlStr = (tokenizer.nextToken()).trim();
   		}


   		System.out.println("SOAP XML STR Start ******************") ;
   		System.out.println("SOAP XML STR : " + xmlStr) ;
   		System.out.println("SOAP XML STR End ******************") ;

   		if( genericXmlStr != null )
   		{
	   		System.out.println("XML STR Start ******************") ;
	   		System.out.println("XML STR : " + genericXmlStr) ;
	   		System.out.println("XML STR End ******************") ;
   		}

		String _objName = null;
    	String _objFunction = null;

		XmlPullParser xpp = EntityParser.getInstance().parse(xmlStr);
        // The parser must sit exactly on Envelope, then Body, or require throws, e.g.
        // <Envelope><Body><DTIObject>SSOAgent</DTIObject><DTIFn>login</DTIFn><Params><paramval>a</paramval><paramval>b</paramval></Params></Body></Envelope>;
        // require gets a null namespace, so only local names are checked.
        xpp.require(xpp.START_TAG,null,SOAP_ENV_TAG);
        xpp.nextTag();
        xpp.require(xpp.START_TAG,null,SOAP_ENV_BODY_TAG);
        xpp.nextTag();

		_objName = EntityParser.getElementValue(xpp, DTI_OBJECT_TAG );
		System.out.println("DTIObject is "+_objName);

		if( _objName == null ) throw new IllegalArgumentException("Invalid Input: " + DTI_OBJECT_TAG + " expected.");

		_objFunction = 	EntityParser.getElementValue(xpp, DTI_FN_TAG );
		System.out.println("DTIFn is "+_objFunction);

		if( _objFunction == null ) throw new IllegalArgumentException("Invalid Input: " + DTI_FN_TAG + " expected.");

       	Object[] paramList = null ;


       	// Params is optional; without it paramList stays null, which Method.invoke treats as no
       	// arguments.
       	if( xpp.getEventType() == xpp.START_TAG && PARAMS_TAG.equals(xpp.getName()) )
		{
            xpp.nextTag();

       		Vector paramVector = new Vector() ;

           	// The loop ends only when the parser leaves the paramval elements, so it depends on
           	// getElementValue moving past each one.
           	while (xpp.getEventType() == XmlPullParser.START_TAG && PARAMVAL_TAG.equals(xpp.getName())) {
           		String paramVal ;
           		// A paramval whose value comes back null is skipped, so later values shift down
           		// one position.
           		if( (paramVal = EntityParser.getElementValue(xpp, PARAMVAL_TAG )) != null )
           		{
           			System.out.println("paramval is "+paramVal);
           			paramVector.addElement(paramVal) ;
           		}
      		}

       		// All values are strings, so a reflective call succeeds only for methods whose
       		// parameters a String can be passed to.
       		paramList = paramVector.toArray() ;

            xpp.require(xpp.END_TAG,null,PARAMS_TAG);
            xpp.nextTag();

       	}
       	else
       		System.out.println("No Params found") ;

        xpp.require(xpp.END_TAG,null,SOAP_ENV_BODY_TAG);
        xpp.nextTag();
        xpp.require(XmlPullParser.END_TAG,null,SOAP_ENV_TAG);

		// Recorded before any agent call so the catch blocks can tell whether the failure came
		// from login.
		method_name = _objFunction ;

		Class controller = null ;

		// Object names are compared case-sensitively; an unknown name is logged and the request
		// dropped.
		if( _objName.equals("SSOAgent") )
		{
			if( ssoAgent == null )
			{
				// The first SSOAgent request must carry the app id and then the URL as its first
				// two paramvals; fewer than two make the indexing throw, handled by the generic
				// catch.
				if( paramList == null ) throw new IllegalArgumentException("Invalid Input: " + PARAMS_TAG + " expected.");
				String _appId = paramList[0].toString() ;
				String _URL = paramList[1].toString() ;
				appId = _appId ;
				URL = _URL ;
				ssoAgent = new SSOAgent(_appId,_URL);
			}
			controller = ssoAgent.getClass() ;
		}
		else if( _objName.equals("SSOLoginWindow") )
		{
			// No invocation branch below handles SSOLoginWindow, so such a request only ensures a
			// sign-on agent exists.
			if( ssoAgent == null )
			{
				ssoAgent = SSOLoginWindow.init(DTIGateway.appId,DTIGateway.URL) ;
			}
			controller = ssoAgent.getClass() ;
			System.out.println(" SSOLoginWindow called") ;
		}
		else if( _objName.equals("DTCommAgent") )
		{
			if( dtcAgent == null )
			{
				// Built from the current ssoAgent, whatever it holds at this point.
				dtcAgent = new DTCommAgent(ssoAgent);
			}

			// Passes this gateway, whose handleMsg and handleRequest implement the listener
			// interface, and returns without the reflective lookup.
			if( _objFunction.equals("listen")  )
			{
				dtcAgent.listen(this) ;
				return ;
			}

			controller = dtcAgent.getClass() ;

		}
		else
		{
			System.out.println("_objName not implemented !!! : "+_objName) ;
			return ;
		}

		System.out.println("") ;
		// Only methods declared on the agent's own class are found, not inherited ones; the first
		// one whose name matches is used and overloads are not told apart.
		Method[] methods = controller.getDeclaredMethods();
		boolean invoked = false ;
		for (int i=0; i<methods.length && !invoked; i++)
		{
			java.lang.reflect.Method method = methods[i];
			if( method.getName().equals(_objFunction) )
			{
				System.out.println("Invoking :"+method.getName()) ;
                 if( _objName.equals("SSOAgent") )
                 {
	                 if( _objFunction.equals("login") )
	                 {
	                 	// Exactly two params go to login as its two arguments; any other count
	                 	// uses the no-argument login, and exceptions it throws skip the TRUE
	                 	// report and reach the catches below.
	                 	if( paramList != null && paramList.length == 2 )
	                 		ssoAgent.login(paramList[0].toString(), paramList[1].toString()) ;
	                 	else
	                 		ssoAgent.login() ;

	                 	invoked = true ;
	                 	SendLoginInfo("TRUE");
	                 }
	                 else
	                 {
	                 	method.invoke(ssoAgent, paramList);
	                 	invoked = true ;
	                 }

                 }
                 else if( _objName.equals("DTCommAgent") )
                 {
                 	if( _objFunction.equals("sendMsg") )
                 	{
						GFIGenericMsg _genericMsg1 = dtcAgent.createGenericMsg("DTIMsg") ;
						_genericMsg1.addNameValue("Mode", "P") ;
						_genericMsg1.addNameValue("Cusip", "999AAABBBC") ;
						_genericMsg1.addNameValue("Firm", "EM404") ;
						_genericMsg1.addNameValue("Position", "10000") ;

						// The outgoing message is parsed from the text after '^', and the first
						// paramval names the destination application.
						GFIGenericMsg _genericMsg = new GFIGenericMsg(genericXmlStr) ;

						System.out.println("Start of XML Str ") ;
						String tmpXml = _genericMsg.getXmlString() ;
						System.out.println("XML :"+tmpXml) ;

                 		String destAppId = paramList[0].toString() ;
                 		dtcAgent.sendMsg(destAppId, _genericMsg) ;
	                 	invoked = true ;
                 	}
                 	else
                 	{
                 		method.invoke(dtcAgent,paramList);
                 		invoked = true ;
                 	}

                 }
			}
		}
		}


		catch(GFISystemException systemEx)
        {
        	// A system error during login reopens the login window until it returns an agent; for
        	// other methods the error is only logged.
        	System.out.println("Exception on " + method_name);
	        if("login".equals(method_name))
        	{
        		EnterLoginInfo();
			}
			else
        	{
        		System.out.println("Method Name is " + method_name);
	        	systemEx.printStackTrace();
			}

        }
        catch(zallarex.security.exception.PwMustChange ex)
    	{
			// Each password or account exception from login reports isValid FALSE to the listener
			// on the write socket.
			System.out.println("Exception PwMustChange");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
	    catch(zallarex.security.exception.PwExpired ex)
    	{
			System.out.println("Exception PwExpired");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
    	catch(zallarex.security.exception.ImmedPWChangeRequired ex)
    	{
			System.out.println("Exception ImmedPWChangeRequired");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
    	catch(zallarex.security.exception.AuthenticationFailed ex)
    	{
			System.out.println("Exception AuthenticationFailed");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
	    catch(zallarex.security.exception.UserDisabled ex)
    	{
			System.out.println("Exception UserDisabled");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
    	catch(zallarex.security.exception.PermissionDenied ex)
    	{
			System.out.println("Exception PermissionDenied");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}
    	catch(zallarex.security.exception.ExcessiveFailedLoginAttempts ex)
    	{
			System.out.println("Exception ExcessiveFailedLoginAttempts");
        	ex.printStackTrace();
        	SendLoginInfo("FALSE");
    	}

     	catch(Exception ex)
       	{
			// Also receives parse errors, bad input and reflection failures; a login failure here
			// again sends the user back to the login window.
			System.out.println("****** Exception is : "+ex);
	        if("login".equals(method_name))
        	{
        		EnterLoginInfo();
			}
			else
        	{
        		System.out.println("Method Name is " + method_name);
			}
			ex.printStackTrace();
        }



	}

	/**
	 * Forwards each received message's XML to the write socket, then prints it; if the XML can't
	 * be produced, forwarding is skipped and the print still runs.
	 */
	public void handleMsg(GFIGenericMsg msg)
	{

		System.out.println("###################### handleMsg #################") ;

		try
		{
			String xmlStr = msg.getXmlString() ;
			System.out.println(xmlStr) ;
			sendOverSockets(xmlStr);
		}
		catch( Exception exc )
		{
			System.out.println("Got Exception") ;
			exc.printStackTrace() ;
		}

        System.out.println("Received the following message.") ;
        System.out.println("---------------------- Begin GenericMsg ----------------------") ;
        msg.print(System.out);
        System.out.println("---------------------- End GenericMsg ----------------------") ;
 		return ;
	}

	/**
	 * Only logs the request and returns the same message object as the reply.
	 */
	public GFIGenericMsg handleRequest(GFIGenericMsg msg)
	{
		System.out.println("###################### handleRequest #################") ;

		try
		{
			String xmlStr = msg.getXmlString() ;
			System.out.println(xmlStr) ;
		}
		catch( Exception exc )
		{
			System.out.println("Got Exception") ;
			exc.printStackTrace() ;
		}

        System.out.println("Received the following request.") ;
        System.out.println("---------------------- Begin GenericMsg ----------------------") ;
        msg.print(System.out);
        System.out.println("---------------------- End GenericMsg ----------------------") ;
 		return msg;
	}

	/**
	 * Reports a login outcome as a DTILoginRet message whose isValid is the given text; a TRUE
	 * result also creates the messaging agent, if missing, from the current ssoAgent.
	 */
	public void SendLoginInfo(String _result)
	{
		try
		{
			if( dtcAgent == null && "TRUE".equals(_result) )
			{
				dtcAgent = new DTCommAgent(ssoAgent);
			}

			// a failed first login has no agent to create the message with
			GFIGenericMsg _genericMsgLogin = ( dtcAgent != null ) ? dtcAgent.createGenericMsg("DTILoginRet")
				: new GFIGenericMsg(DTIGateway.appId, "UNKNOWN", "DTILoginRet");
			_genericMsgLogin.addNameValue("isValid", _result);
            sendOverSockets(_genericMsgLogin.getXmlString());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Loops until the login window returns a non-null agent, blocking the caller; since DTIServer
	 * handles one request at a time, no further requests are read meanwhile, and exceptions just
	 * reopen the window.
	 */
	public void EnterLoginInfo()
	{
		boolean loggedIn = false;
		while( loggedIn==false )
		{
			try
			{
				ssoAgent = SSOLoginWindow.init(DTIGateway.appId,DTIGateway.URL) ;
				if( ssoAgent == null ) { loggedIn = false ; }
				else
				   {
				   	loggedIn = true ;
					SendLoginInfo("TRUE");
			   		}
			}
			catch(Exception ex)
			{
				System.out.println("Exception ");
				ex.printStackTrace();
			}
		}
	}



	/**
	 * Only checks the argument count, exiting with status 1 when fewer than two; otherwise it
	 * returns without starting anything.
	 */
	public static void main(String[] args)
	{
		try
		{

			if( args.length < 2 )
			{
				System.err.println("Usage: DTIGateway <properties file> <socket>");
				System.exit(1);
			}

		}
		catch(Exception ex)
		{
			System.out.println("Execption : "+ex);
		}

	}
	
	public final String SOAP_ENV_TAG		= "Envelope" ;
	public final String SOAP_ENV_BODY_TAG	= "Body" ;
	
	public final String DTI_OBJECT_TAG	= "DTIObject" ;
	public final String DTI_FN_TAG		= "DTIFn" ;

	public final String PARAMS_TAG		= "Params" ;
	public final String PARAMVAL_TAG	= "paramval" ;
}
