/*
 * Starts the messaging server once, then runs two programs of the same signed-on user that
 * exchange one-way messages and requests. program gets a ticket from the Login bean and starts an
 * agent whose handler queues incoming messages and answers requests by echoing their text; it
 * sleeps 1.5 s for "slow" and throws for "fail". The single test checks connection and listening
 * state, delivery with the creator id, request answers, a timeout, a failed handler, the Login
 * bean's count of sent messages, and that destroying the agents brings the broker's client count
 * back to its start.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.desktop.ejb.WebLogicServerTest;
import zallarex.desktop.ejb.Login.LoginHome;
import zallarex.exception.GFIDoesNotExistException;
import zallarex.exception.GFITimedOutException;

/** Job 1 and 4: two programs of one signed-on user talk through the UserSession bean. */
public class DTCommAgentTest {
    /**
     * Shared with DTCommServerAgentTest, which sets it when it starts its own server.
     */
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = MessagingServer.start();
    }

    /** A program of alice signed on through the Login bean; replies to requests with "echo", fails on "fail". */
    static DTCommAgent program(String appId, final BlockingQueue<GFIGenericMsg> got) throws Exception {
        String ticket = new LoginAccessObject(WebLogicServerTest.context(url, null, null)).login("alice", "alicepw01").credentials;
        // The credential is the user name and the Login bean's ticket joined by ":".
        final DTCommAgent a = new DTCommAgent(appId, url, "alice", "alice:" + ticket);
        a.listen(new AppMessageListenerInterface() {
            public GFIGenericMsg handleRequest(GFIGenericMsg req) {
                if (req.getValue("text").equals("fail"))
                    throw new IllegalStateException("no answer");
                // 1500 ms is well past the 300 ms limit used by the timeout check, and inside the
                // 10 s limit used elsewhere.
                if (req.getValue("text").equals("slow")) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                }
                GFIGenericMsg r = a.createGenericMsg("Reply");
                r.addNameValue("echo", req.getValue("text"));
                return r;
            }

            public void handleMsg(GFIGenericMsg m) {
                got.add(m);
            }
        });
        return a;
    }

    @Test(timeout = 60000)
    public void programsOfOneUserSendAndRequest() throws Exception {
        Broker broker = BrokerRegistry.getInstance().findFirst().getBroker();
        // The broker's client count before the agents connect, compared again once both are
        // destroyed.
        int connections = broker.getClients().length;
        BlockingQueue<GFIGenericMsg> got = new LinkedBlockingQueue<GFIGenericMsg>();
        DTCommAgent receiver = program("RECV", got);
        DTCommAgent sender = program("SEND", new LinkedBlockingQueue<GFIGenericMsg>());
        assertTrue(sender.isConnected("RECV"));
        assertTrue(sender.isListening("RECV"));
        assertFalse(sender.isConnected("NOPE"));
        assertFalse(sender.isListening("NOPE"));

        GFIGenericMsg m = sender.createGenericMsg("Note");
        m.addNameValue("text", "hello");
        sender.sendMsg("RECV", m);
        GFIGenericMsg in = got.poll(10, TimeUnit.SECONDS);
        assertEquals("hello", in.getValue("text"));
        // The creator id is the id of the sending program, not the user.
        assertEquals("SEND", in.getCreatorId());

        GFIGenericMsg req = sender.createGenericMsg("Ask");
        req.addNameValue("text", "ping");
        assertEquals("ping", sender.sendRequest("RECV", req, 0).getValue("echo"));
        GFIGenericMsg slow = sender.createGenericMsg("Ask");
        slow.addNameValue("text", "slow");
        try {
            sender.sendRequest("RECV", slow, 300);
            fail("the answer comes after 1500 ms");
        } catch (GFITimedOutException expected) {
        }
        // a handler that fails answers null at once
        GFIGenericMsg fails = sender.createGenericMsg("Ask");
        fails.addNameValue("text", "fail");
        assertNull(sender.sendRequest("RECV", fails, 10000));
        try {
            sender.sendMsg("NOPE", sender.createGenericMsg("Note"));
            fail("no program NOPE");
        } catch (GFIDoesNotExistException expected) {
        }

        // job 4: the Login bean counts the messages the UserSession beans sent
        Object home = WebLogicServerTest.context(url, null, null).lookup("ZallaRexOpen.desktop.Login");
        Map counts = null;
        // Polls up to 50 times at 200 ms for the count to reach 4: the "hello" note plus the
        // "ping", "slow" and "fail" requests. The send to NOPE failed and is not counted.
        for (int i = 0; i < 50 && (counts == null || !Integer.valueOf(4).equals(counts.get("SEND/RECV"))); i++) {
            Thread.sleep(200);
            counts = ((LoginHome) home).create().getMsgSentHash();
        }
        assertEquals(4, counts.get("SEND/RECV"));

        receiver.destroy();
        // Once the receiver is destroyed, the sender no longer sees it connected.
        assertFalse(sender.isConnected("RECV"));
        sender.destroy();
        // destroy closes the programs' queue connections
        for (int i = 0; i < 50 && broker.getClients().length != connections; i++)
            Thread.sleep(200);
        assertEquals(connections, broker.getClients().length);
    }
}
