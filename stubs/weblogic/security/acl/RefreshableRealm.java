/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

/** A realm whose caches the host may drop. */
public interface RefreshableRealm {
    void refresh();
}
