/*
 * Runs a one-connection-at-a-time socket loop that reads a single line per connection and hands it
 * to one shared DTIGateway, created on first use with the reply host and port from the command
 * line. A line equal to EXIT ends the loop, and gateway replies go out on separate connections to
 * the write host and port.
 */
package zallarex.desktop.DTIGateway;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class DTIServer
{
    public static DTIGateway _dtiGateway = null;
    public static int httpd;
    /**
     * Holds the most recently accepted connection; it is closed right after its line is read,
     * before dispatching.
     */
    public static Socket sock;
    public static String hostName;
    public static int writeSocket;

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

    /**
     * The gateway is created lazily, so main has already set hostName and writeSocket.
     */
    public void Dispatch(String s)
    {
        if(_dtiGateway == null)
        {
            System.out.println("DTIGateway creating");
            _dtiGateway = new DTIGateway(hostName, writeSocket);
            System.out.println("DTIGateway created ");
        }
        _dtiGateway.Dispatch(s);
        System.out.println("Dispatched ...");
    }

    public static void main(String[] args)
    {
        try
        {

            if( args.length < 3 )
            {
                System.err.println("Usage: DTIServer <readsocket> <writesocket> <hostName>");
                System.exit(1);
            }

            DTIServer myself = new DTIServer() ;

            // Arguments are read port, write port and write host; a non-numeric port throws
            // NumberFormatException, caught below, which ends main without an explicit exit.
            httpd = Integer.parseInt(args[0]);
            writeSocket = Integer.parseInt(args[1]);
            hostName = args[2];

            ServerSocket soc = new ServerSocket(httpd);
            System.out.println("Have opened a port locally : "+ httpd);
            String checkStr = "OK";
            String s = "OK";
            while (!checkStr.equals("EXIT"))
            {
                sock = soc.accept();
                System.out.println("Recieved a message ");
                s = myself.getMessage(sock);
                sock.close();
                // A connection that sends no line yields null and leaves checkStr unchanged, so
                // the loop keeps running.
                if(s != null)
                {
                    checkStr = s;
                    if(!s.equals("EXIT"))
                        myself.Dispatch(s);
                }
                System.out.println("Message : " + s);
                System.out.println("Processed  message ");
            }
            System.out.println("Completed");

            // Ends the process even if other threads, such as an agent started by listen, are
            // still running.
            System.exit(0);
        }
        catch(Exception ex)
        {
            System.err.println("Exception "+ ex);
            ex.printStackTrace();
        }
    }
}
