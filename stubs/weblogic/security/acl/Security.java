/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

public final class Security {
    private static BasicRealm realm;

    private Security() {
    }

    /** The realm the host installed. */
    public static BasicRealm getRealm() {
        return realm;
    }

    /** Called by the host when it creates its realm. */
    public static void setRealm(BasicRealm r) {
        realm = r;
    }
}
