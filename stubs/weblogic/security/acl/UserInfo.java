/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

/** What a caller presents to be authenticated. */
public interface UserInfo {
    String getName();
}
