/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** A resource and the action asked on it. */
public class ResourceContextDef {
    public String agent;
    public String server;
    public String resource;
    public String action;

    public ResourceContextDef(String agent, String server, String resource, String action) {
        this.agent = agent;
        this.server = server;
        this.resource = resource;
        this.action = action;
    }
}
