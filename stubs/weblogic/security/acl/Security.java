/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

public final class Security {
    private static BasicRealm realm;
    private static final ThreadLocal<User> currentUser = new ThreadLocal<User>();
    private static final User GUEST = new User("guest");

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

    /** The user the host has set for the current thread, guest when none. */
    public static User getCurrentUser() {
        User user = currentUser.get();
        return user != null ? user : GUEST;
    }

    /** Called by the host around each call it runs for a caller; null clears it. Returns the user set before. */
    public static User setCurrentUser(User user) {
        User before = currentUser.get();
        if (user == null) {
            currentUser.remove();
        } else {
            currentUser.set(user);
        }
        return before;
    }

    public static UserInfo getUserInfo(String name, String password) {
        return new DefaultUserInfoImpl(name, password);
    }
}
