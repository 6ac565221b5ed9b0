/*
 * Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this
 * project calls. The policy server is played inside the JVM from a small policy file (Properties):
 *   agent.<name>=<shared secret>          agents allowed to init
 *   idleTimeout=<seconds>                 idle timeout of a session (user.<id>.idleTimeout overrides)
 *   protect.<resource>=<realm name>       a resource is protected when it equals or lies under <resource>
 *   user.<id>=<password>                  user.<id>.groups=<g1,g2>  user.<id>.reason=<reason code>
 *   grant.<resource>=<users and groups, comma separated>
 * A user's reason code makes a right password fail with that code (PwExpired 19, ...), except
 * PwWillExpire (18), which comes with YES. The file is named by -Dsiteminder.policy (a file, else a
 * class-path resource; default class-path siteminder/smpolicy.properties). -Dsiteminder.unreachable=true
 * makes every call answer NOCONNECTION, as when no policy server can be reached.
 */
package netegrity.siteminder.javaagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AgentAPI {
    public static final int SUCCESS = 0;
    public static final int YES = 1;
    public static final int NO = 2;
    public static final int CHALLENGE = 3;
    public static final int FAILURE = -1;
    public static final int TIMEOUT = -2;
    public static final int NOCONNECTION = -3;

    static final int REASON_INVALID_SESSION = 2;
    static final int REASON_PW_WILL_EXPIRE = 18;

    private static final Map<String, String[]> sessions = new HashMap<String, String[]>(); // id -> user, spec, last time
    private static final SecureRandom random = new SecureRandom();
    private Properties policy;

    public int init(InitDef def) {
        if (unreachable()) {
            return NOCONNECTION;
        }
        String name = System.getProperty("siteminder.policy", "siteminder/smpolicy.properties");
        Properties p = new Properties();
        try {
            InputStream in = new java.io.File(name).isFile() ? new FileInputStream(name)
                    : AgentAPI.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                return FAILURE;
            }
            p.load(in);
            in.close();
        } catch (IOException e) {
            return FAILURE;
        }
        String secret = p.getProperty("agent." + def.agentName);
        if (secret == null || !secret.equals(def.sharedSecret) || def.servers.isEmpty()) {
            return FAILURE;
        }
        policy = p;
        return SUCCESS;
    }

    public int isProtected(String clientIp, ResourceContextDef rcd, RealmDef realm) {
        int state = state();
        if (state != SUCCESS) {
            return state;
        }
        String prefix = protector(rcd.resource);
        if (prefix == null) {
            return NO;
        }
        realm.name = policy.getProperty("protect." + prefix);
        realm.oid = "06-" + Integer.toHexString(prefix.hashCode());
        return YES;
    }

    public int login(String clientIp, ResourceContextDef rcd, RealmDef realm, UserCredentials uc,
                     SessionDef sd, AttributeList attrs) {
        int state = state();
        if (state != SUCCESS) {
            return state;
        }
        sd.reason = 0;
        if (protector(rcd.resource) == null) {
            return NO;
        }
        synchronized (sessions) {
            if (uc.name == null || uc.name.length() == 0) {
                return touch(sd) == null ? NO : YES;
            }
            String password = policy.getProperty("user." + uc.name);
            if (password == null || !password.equals(uc.password)) {
                return NO;
            }
            sd.reason = Integer.parseInt(policy.getProperty("user." + uc.name + ".reason", "0").trim());
            if (sd.reason != 0 && sd.reason != REASON_PW_WILL_EXPIRE) {
                return NO;
            }
            sd.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sd.spec = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sd.currentServerTime = now();
            sd.sessionLastTime = sd.currentServerTime;
            sd.idleTimeout = idleTimeout(uc.name);
            sessions.put(sd.id, new String[] {uc.name, sd.spec, String.valueOf(sd.currentServerTime)});
            return YES;
        }
    }

    public int authorize(String clientIp, String transactionId, ResourceContextDef rcd, RealmDef realm,
                         SessionDef sd, AttributeList attrs) {
        int state = state();
        if (state != SUCCESS) {
            return state;
        }
        String user;
        synchronized (sessions) {
            user = touch(sd);
        }
        if (user == null) {
            return NO;
        }
        java.util.List<String> names = new java.util.ArrayList<String>();
        names.add(user);
        for (String group : policy.getProperty("user." + user + ".groups", "").split(",")) {
            names.add(group.trim());
        }
        for (String grantee : policy.getProperty("grant." + rcd.resource, "").split(",")) {
            if (grantee.trim().length() > 0 && names.contains(grantee.trim())) {
                return YES;
            }
        }
        return NO;
    }

    /** Re-validates sd: fills its times and returns its user, or sets reason InvalidSession and returns null. */
    private String touch(SessionDef sd) {
        String[] s = sessions.get(sd.id);
        if (s == null || !s[1].equals(sd.spec)) {
            sd.reason = REASON_INVALID_SESSION;
            return null;
        }
        sd.currentServerTime = now();
        sd.sessionLastTime = Integer.parseInt(s[2]);
        sd.idleTimeout = idleTimeout(s[0]);
        s[2] = String.valueOf(sd.currentServerTime);
        return s[0];
    }

    private String protector(String resource) {
        String best = null;
        for (String key : policy.stringPropertyNames()) {
            if (key.startsWith("protect.")) {
                String prefix = key.substring("protect.".length());
                if (resource != null && (resource.equals(prefix) || resource.startsWith(prefix + "/"))
                        && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
        }
        return best;
    }

    private int idleTimeout(String user) {
        return Integer.parseInt(policy.getProperty("user." + user + ".idleTimeout", policy.getProperty("idleTimeout", "1800")).trim());
    }

    private int state() {
        return unreachable() ? NOCONNECTION : policy == null ? FAILURE : SUCCESS;
    }

    private static boolean unreachable() {
        return Boolean.getBoolean("siteminder.unreachable");
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
