import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;

/**
 * Logs in through the factory with the SiteMinder settings, takes the user's ticket and checks a
 * permission and a group. With SiteMinder a user needs a ticket (authenticate) before a check.
 * JAVA_OPTS=-Durl.security.properties=file:src/main/resources/siteminder/security.properties \
 *     bin/run SiteMinderExample [user password acl permission group]
 */
public class SiteMinderExample {
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "alice";
        String password = args.length > 1 ? args[1] : "alicepw";
        String acl = args.length > 2 ? args[2] : "fx.trade";
        String perm = args.length > 3 ? args[3] : "execute";
        String group = args.length > 4 ? args[4] : "traders";

        SecurityService service = SecurityServiceFactory.getSecurityService();
        service.login(user, password);
        System.out.println("warning: " + SecurityServiceFactory.checkAuthenticationResults());
        System.out.println("ticket: " + service.authenticate(user, password));
        System.out.println(user + " " + acl + " " + perm + ": "
                + (service.checkPermission(user, acl, new SecPermission(perm)) ? "granted" : "denied"));
        System.out.println(user + " in " + group + ": " + service.hasGroup(user, group));
        service.logout();
        System.exit(0); // the fallback cache's writer thread would keep the JVM up
    }
}
