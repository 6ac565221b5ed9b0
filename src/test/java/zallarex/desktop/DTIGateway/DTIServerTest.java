/*
 * Starts the messaging server, then runs the gateway in a separate Java process. The process gets
 * a read port it listens on, the port of a server socket the test owns for replies, and a loopback
 * host. The test drives the gateway by writing single envelope lines to the read port, and reads
 * each reply by accepting one connection on the write socket. It walks through agent set-up, a
 * failed and then a successful sign-on, listening, one message in each direction with a peer
 * agent, and finally EXIT, after which the process must end with status 0.
 */
package zallarex.desktop.DTIGateway;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zallarex.desktop.client.AppMessageListenerInterface;
import zallarex.desktop.client.DTCommAgent;
import zallarex.desktop.client.GFIGenericMsg;
import zallarex.desktop.client.MessagingServer;
import zallarex.desktop.ejb.WebLogicServerTest;

/** Job 3: DTIServer in its own JVM bridges socket lines to SSOAgent and DTCommAgent; EXIT ends it. */
public class DTIServerTest {
    static final String USER = MessagingServer.SERVER_USER, PWD = MessagingServer.SERVER_PWD;

    /**
     * Builds the XML line the gateway parses: the target object and function name, plus a Params
     * block only when at least one value is given. For example, envelope("DTCommAgent", "listen")
     * has no Params element at all.
     */
    static String envelope(String obj, String fn, String... params) {
        StringBuilder b = new StringBuilder("<Envelope><Body><DTIObject>" + obj + "</DTIObject><DTIFn>" + fn + "</DTIFn>");
        if (params.length > 0) {
            b.append("<Params>");
            for (String p : params)
                b.append("<paramval>").append(p).append("</paramval>");
            b.append("</Params>");
        }
        return b.append("</Body></Envelope>").toString();
    }

    /** Writes one line to the gateway's read socket, waiting for the program to listen; the gateway then closes it. */
    static void send(int port, String line) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                PrintStream out = new PrintStream(s.getOutputStream(), true);
                out.println(line);
                s.setSoTimeout(10000);
                // Reading end of stream shows the gateway has taken the line and closed its side;
                // the 10 s read timeout turns a hung gateway into a test failure.
                assertEquals(-1, s.getInputStream().read());
                return;
            } catch (java.net.ConnectException e) {
                // A refused connection means the child process is not listening yet, so it retries
                // every 100 ms and rethrows after about 200 retries, roughly 20 s.
                if (i > 200)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Each reply comes on its own connection, so this takes one accept and one line per expected
     * reply; accept gives up after the 30 s timeout set on the socket.
     */
    static String receive(ServerSocket write) throws Exception {
        try (Socket s = write.accept()) {
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    @Test(timeout = 120000)
    public void gatewaySignsOnListensSendsAndEndsOnExit() throws Exception {
        String url = MessagingServer.start();
        // Port 0 lets the system pick a free port, whose number is passed to the gateway as the
        // place to send replies.
        ServerSocket write = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        write.setSoTimeout(30000);
        int read = WebLogicServerTest.freePort();
        Process p = WebLogicServerTest.java(DTIServer.class.getName(), "" + read, "" + write.getLocalPort(), "127.0.0.1")
                .redirectOutput(new File("DTIServerTest-gateway.log")).start();
        try {
            // the first SSOAgent line's params build the agent (appId, URL), the next signs on
            send(read, envelope("SSOAgent", "getAppId", "APP2", url));
            send(read, envelope("SSOAgent", "login", USER, "wrong"));
            // The wrong password must still produce a reply, a DTILoginRet with isValid FALSE,
            // before the correct one is tried.
            GFIGenericMsg ret = new GFIGenericMsg(receive(write));
            assertEquals("DTILoginRet", ret.getMsgType());
            assertEquals("FALSE", ret.getValue("isValid"));
            send(read, envelope("SSOAgent", "login", USER, PWD));
            ret = new GFIGenericMsg(receive(write));
            assertEquals("DTILoginRet", ret.getMsgType());
            assertEquals("TRUE", ret.getValue("isValid"));

            final BlockingQueue<GFIGenericMsg> got = new LinkedBlockingQueue<GFIGenericMsg>();
            // A second program of the same user, so it can address the gateway's program by its id
            // APP2.
            DTCommAgent peer = new DTCommAgent("PEER", url, USER, "x:" + PWD);
            peer.listen(new AppMessageListenerInterface() {
                public GFIGenericMsg handleRequest(GFIGenericMsg m) {
                    return null;
                }

                public void handleMsg(GFIGenericMsg m) {
                    got.add(m);
                }
            });
            send(read, envelope("DTCommAgent", "listen"));
            // Polls for up to about 10 s until the peer sees APP2 listening, so later sends to
            // APP2 are not attempted before the gateway listens.
            for (int i = 0; i < 100 && !peer.isListening("APP2"); i++)
                Thread.sleep(100);

            GFIGenericMsg m = peer.createGenericMsg("Quote");
            m.addNameValue("px", "101.5");
            // The sendMsg line carries the envelope and the message XML joined by "^"; the message
            // must reach the peer's handleMsg.
            send(read, envelope("DTCommAgent", "sendMsg", "PEER") + "^" + m.getXmlString());
            assertEquals("101.5", got.poll(20, TimeUnit.SECONDS).getValue("px"));

            m.addNameValue("side", "buy");
            peer.sendMsg("APP2", m);
            // A message from the peer to APP2 comes back out of the gateway as a line on the write
            // socket.
            assertEquals("buy", new GFIGenericMsg(receive(write)).getValue("side"));

            send(read, "EXIT");
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            peer.destroy();
        } finally {
            // Runs even when an assertion fails, so a failed test does not leave the gateway
            // process running.
            p.destroyForcibly();
            write.close();
        }
    }
}
