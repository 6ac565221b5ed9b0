/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** One policy server's address, ports and connection pool. */
public class ServerDef {
    public String serverIpAddress;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    public int timeout;
    public int authorizationPort;
    public int authenticationPort;
    public int accountingPort;
}
