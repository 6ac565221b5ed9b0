/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** Attributes a call may return; this stand-in returns none. */
public class AttributeList {
}
