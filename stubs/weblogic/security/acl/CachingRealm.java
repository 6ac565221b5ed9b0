/* Stand-in for part of the WebLogic 6.1 realm API (weblogic.security.acl): only the members this project calls. */
package weblogic.security.acl;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The realm the host installs: it asks the custom realm first and falls back to a second realm
 * (the file realm) for what the custom realm leaves to the host. Users, groups and ACLs found are
 * kept for a time to live.
 */
public class CachingRealm implements ListableRealm, RefreshableRealm {
    private final BasicRealm basic;
    private final BasicRealm fallback;
    private final long ttlMillis;
    private final Map<String, Object[]> users = new ConcurrentHashMap<String, Object[]>();
    private final Map<String, Object[]> groups = new ConcurrentHashMap<String, Object[]>();
    private final Map<String, Object[]> acls = new ConcurrentHashMap<String, Object[]>();

    public CachingRealm(BasicRealm basic, BasicRealm fallback, long ttlMillis) {
        this.basic = basic;
        this.fallback = fallback;
        this.ttlMillis = ttlMillis;
    }

    public String getName() {
        return basic.getName();
    }

    private Object cached(Map<String, Object[]> cache, String name) {
        Object[] entry = cache.get(name);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) entry[1]) {
            cache.remove(name);
            return null;
        }
        return entry[0];
    }

    private void keep(Map<String, Object[]> cache, String name, Object value) {
        if (value != null) {
            cache.put(name, new Object[] {value, System.currentTimeMillis() + ttlMillis});
        }
    }

    /** The custom realm's answer, else the fallback realm's. */
    private <T> T ask(Function<BasicRealm, T> question) {
        T answer = question.apply(basic);
        return answer == null && fallback != null ? question.apply(fallback) : answer;
    }

    /** The cached answer for the name, else the realms' answer, then kept for the time to live. */
    @SuppressWarnings("unchecked")
    private <T> T cachedOrAsk(Map<String, Object[]> cache, String name, Function<BasicRealm, T> question) {
        T value = (T) cached(cache, name);
        if (value == null) {
            value = ask(question);
            keep(cache, name, value);
        }
        return value;
    }

    public User getUser(String name) {
        return cachedOrAsk(users, name, r -> r.getUser(name));
    }

    /** The cached user of that name, without asking the realms. */
    public User lookupUser(String name) {
        return (User) cached(users, name);
    }

    /** The cached group of that name, without asking the realms. */
    public Group lookupGroup(String name) {
        return (Group) cached(groups, name);
    }

    /** Drops the user from the cache. */
    public void deleteUser(User user) {
        users.remove(user.getName());
    }

    public Group getGroup(String name) {
        return cachedOrAsk(groups, name, r -> r.getGroup(name));
    }

    public Acl getAcl(String name) {
        return cachedOrAsk(acls, name, r -> r.getAcl(name));
    }

    public Permission getPermission(String name) {
        return ask(r -> r.getPermission(name));
    }

    public void clearAclCaches() {
        acls.clear();
    }

    /** The custom realm authenticates first, then the fallback realm. */
    public User authenticate(UserInfo userInfo) {
        User user = null;
        if (basic instanceof AbstractListableRealm) {
            user = ((AbstractListableRealm) basic).authenticate(userInfo);
        }
        if (user == null && fallback instanceof AbstractListableRealm) {
            user = ((AbstractListableRealm) fallback).authenticate(userInfo);
        }
        return user;
    }

    public void init(String name, Object ownerCredential) throws NotOwnerException {
        basic.init(name, ownerCredential);
    }

    public void load(String name, Object ownerCredential) throws ClassNotFoundException, IOException, NotOwnerException {
        basic.load(name, ownerCredential);
    }

    /** Drops the caches and refreshes the custom realm. */
    public void refresh() {
        users.clear();
        groups.clear();
        acls.clear();
        if (basic instanceof RefreshableRealm) {
            ((RefreshableRealm) basic).refresh();
        }
    }

    public Enumeration getUsers() {
        return both(ListableRealm::getUsers);
    }

    public Enumeration getGroups() {
        return both(ListableRealm::getGroups);
    }

    public Enumeration getAcls() {
        return both(ListableRealm::getAcls);
    }

    public Enumeration getPermissions() {
        return both(ListableRealm::getPermissions);
    }

    /** The custom realm's list, then the fallback's names not listed yet. */
    private Enumeration both(Function<ListableRealm, Enumeration> list) {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        for (BasicRealm realm : new BasicRealm[] {basic, fallback}) {
            if (!(realm instanceof ListableRealm)) {
                continue;
            }
            Enumeration e = list.apply((ListableRealm) realm);
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                if (o == null) {
                    continue;
                }
                String key = o instanceof Principal ? ((Principal) o).getName()
                        : o instanceof Acl ? ((Acl) o).getName() : o.toString();
                if (!all.containsKey(key)) {
                    all.put(key, o);
                }
            }
        }
        return new Vector<Object>(all.values()).elements();
    }
}
