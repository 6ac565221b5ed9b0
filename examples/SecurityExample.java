import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;

/**
 * Logs in through the factory with the shipped settings (the CitiSafe store by default),
 * authenticates the user and checks a permission.
 * bin/run SecurityExample [user password acl permission]
 */
public class SecurityExample {
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "alice";
        String password = args.length > 1 ? args[1] : "alicepw01";
        String acl = args.length > 2 ? args[2] : "fx.trade";
        String[] perms = args.length > 3 ? new String[] { args[3] } : new String[] { "execute", "delete" };

        SecurityService service = SecurityServiceFactory.getSecurityService();
        service.login(user, password);
        service.authenticate(user, password); // the user's ticket: SiteMinder checks permissions with it
        for (int i = 0; i < perms.length; i++) {
            boolean granted = service.checkPermission(user, acl, new SecPermission(perms[i]));
            System.out.println(user + " " + acl + " " + perms[i] + ": " + (granted ? "granted" : "denied"));
        }
        service.logout();
    }
}
