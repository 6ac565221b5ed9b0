/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** A SiteMinder session: id and spec, reason code of the last call, times in seconds. */
public class SessionDef {
    public String id;
    public String spec;
    public int reason;
    public int idleTimeout;
    public int currentServerTime;
    public int sessionLastTime;
}
