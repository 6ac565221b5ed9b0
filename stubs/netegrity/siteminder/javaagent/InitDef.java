/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/** The agent's name and shared secret and the policy servers it talks to. */
public class InitDef {
    final String agentName;
    final String sharedSecret;
    final List<ServerDef> servers = new ArrayList<ServerDef>();

    public InitDef(String agentName, String sharedSecret, boolean failOver, ServerDef server) {
        this.agentName = agentName;
        this.sharedSecret = sharedSecret;
        servers.add(server);
    }

    public void addServerDef(ServerDef server) {
        servers.add(server);
    }
}
