package zallarex.desktop.client;

import static org.junit.Assert.*;
import static zallarex.desktop.client.SSOTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The keep-alive thread refreshes the token at the webDTI stand-in and rewrites the credential file. */
public class SSOKeepAliveTest {
    @Test
    public void keepAliveRewritesTheCredentialFile() throws Exception {
        System.setProperty("gfidti.keepSessionActiveInterval", "0"); // minutes between refreshes
        startWebDTI();
        File credentials = newHome();
        SSOAgent alice = new SSOAgent("APP1", "t3://127.0.0.1:7001");
        alice.login("alice", "alicepw01");
        assertTrue(credentials.delete());
        waitFor(() -> credentials.exists() && alice.getCredentials().equals(new String(Files.readAllBytes(credentials.toPath()))));
    }
}
