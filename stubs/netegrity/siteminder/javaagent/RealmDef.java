/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** The realm that protects a resource; filled by AgentAPI.isProtected. */
public class RealmDef {
    public String name;
    public String oid;
}
