/*
 * Builds a temporary account store from the bundled one plus one extra ordinary account, starts
 * the messaging server against it, and signs a server program on as the server user. After the
 * server program registers the test user, that user's program can reach it, and it can send
 * messages and requests to that program. An ordinary account whose name starts with "server" is
 * refused, and unregistering cuts the link again.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zallarex.desktop.ejb.WebLogicServerTest;
import zallarex.exception.GFIDoesNotExistException;
import zallarex.security.exception.SecSvcException;

/** Job 2: a server_ program reaches the programs of the users it registers. */
public class DTCommServerAgentTest {
    @Test(timeout = 60000)
    public void registeredUserAndServerProgramTalk() throws Exception {
        // the shipped store and an ordinary account whose name begins with "server"
        File store = Files.createTempDirectory("citisafe").toFile(), db = new File(store, "citisafe.db");
        store.deleteOnExit();
        db.deleteOnExit();
        // Copies the bundled store and appends one principal line; the directory then reaches the
        // server through the store path property set next.
        Files.write(db.toPath(), (new String(getClass().getResourceAsStream("/citisafe.db")
                .readAllBytes(), "UTF-8") + "\nprincipal=serverops:serveropspw\n").getBytes("UTF-8"));
        System.setProperty("citisafe.db.path", store.getPath());
        // Assigns the shared url so that DTCommAgentTest.program signs on against this server.
        DTCommAgentTest.url = MessagingServer.start();
        SSOAgent sso = new SSOAgent("APP1", DTCommAgentTest.url);
        sso.login(MessagingServer.SERVER_USER, MessagingServer.SERVER_PWD);
        final DTCommServerAgent server = new DTCommServerAgent(sso);
        final BlockingQueue<GFIGenericMsg> toServer = new LinkedBlockingQueue<GFIGenericMsg>();
        server.listen(new AppMessageListenerInterface() {
            public GFIGenericMsg handleRequest(GFIGenericMsg m) {
                return null;
            }

            public void handleMsg(GFIGenericMsg m) {
                toServer.add(m);
            }
        });
        BlockingQueue<GFIGenericMsg> toUser = new LinkedBlockingQueue<GFIGenericMsg>();
        DTCommAgent user = DTCommAgentTest.program("DESK", toUser);
        // Before registration, the user's program cannot see the server program APP1.
        assertFalse(user.isConnected("APP1"));

        server.lnkDesktopSessionAccessObject.setRetryNumber(1); // a first failure is not hidden by a retry
        // The first registration of a user returns true; a repeat for the same user returns false.
        assertTrue(server.registerUser("alice"));
        assertFalse(server.registerUser("alice"));
        assertTrue(user.isConnected("APP1"));
        assertTrue(user.isListening("APP1"));
        GFIGenericMsg m = user.createGenericMsg("Order");
        m.addNameValue("text", "to server");
        user.sendMsg("APP1", m);
        assertEquals("alice", toServer.poll(10, TimeUnit.SECONDS).getCreatorUserId());

        assertTrue(server.isConnected("alice", "DESK"));
        GFIGenericMsg n = server.createGenericMsg("Fill");
        n.addNameValue("text", "to alice");
        server.sendMsg("alice", "DESK", n);
        assertEquals("to alice", toUser.poll(10, TimeUnit.SECONDS).getValue("text"));
        // The user's handler echoes the text field, so the answer carries the text that was sent.
        assertEquals("to alice", server.sendRequest("alice", "DESK", n, 10000).getValue("echo"));

        // serverops is no server_ user: it may not reach alice's programs
        String ticket = new LoginAccessObject(WebLogicServerTest.context(DTCommAgentTest.url, null, null))
                .login("serverops", "serveropspw").credentials;
        DTCommAgent ops = new DTCommAgent("OPS", DTCommAgentTest.url, "serverops", "serverops:" + ticket);
        try {
            // Calls sendMsgHelper directly to address another user's program; the security service
            // must refuse it with SecSvcException.
            ops.sendMsgHelper("alice", "DESK", ops.createGenericMsg("Note"));
            fail("only server_ users send to other users");
        } catch (SecSvcException expected) {
        }
        ops.destroy();
        // Cleared so the property no longer points at the temporary store.
        System.clearProperty("citisafe.db.path");

        assertTrue(server.unRegisterUser("alice"));
        assertFalse(user.isConnected("APP1"));
        try {
            // After unRegisterUser, sending to APP1 must fail with GFIDoesNotExistException.
            user.sendMsg("APP1", m);
            fail("alice is no longer registered");
        } catch (GFIDoesNotExistException expected) {
        }
        user.destroy();
        server.destroy();
    }
}
