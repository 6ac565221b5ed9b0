/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

/** Authentication through the realm the host installed. */
public final class Realm {
    private Realm() {
    }

    /**
     * Returns the authenticated user, or null when the realm refuses the user info. What the
     * realm throws (a custom realm's runtime exception) reaches the caller.
     */
    public static User authenticate(UserInfo userInfo) {
        BasicRealm realm = Security.getRealm();
        if (realm instanceof CachingRealm) {
            return ((CachingRealm) realm).authenticate(userInfo);
        }
        if (realm instanceof AbstractListableRealm) {
            return ((AbstractListableRealm) realm).authenticate(userInfo);
        }
        return null;
    }
}
