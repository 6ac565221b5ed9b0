/*
 * Looks up user profiles by mnemonic, login or trader number through a remote profile service and
 * keeps each answer in a named cache taken from the cache manager. getProfileWrapper hands out one
 * shared instance. initialize must run on that instance before any look-up, because it builds the
 * service client and fetches the cache; until then lookup throws. Every public look-up goes
 * through lookup, which builds a "kind:key" cache key, answers from the cache when it can, and
 * otherwise asks the service and stores the result.
 */
package zallarex.services;

import java.util.Map;
import java.util.Properties;

import zallarex.cache.GFICacheException;
import zallarex.cache.GFICacheManager;
import zallarex.entities.GFIAresUserProfileEntity;
import zallarex.orbixweb.profileservice.RequestProfile;
import zallarex.orbixweb.profileservice.RequestProfilePackage.ProfileNotFoundException;

/**
 * GFIProfileEntityWrapper
 * Profile look-ups against the profile service, kept in a cache of the cache manager.
 * A look-up with refresh true reads the service again (and drops what the cache held);
 * with false it answers from the cache, reading the service only for what it lacks.
 * Settings: PROFILE.source = the profile service's location (a URL or a file).
 */
public class GFIProfileEntityWrapper {

    public static final String PROFILE_SOURCE = "PROFILE.source";

    /**
     * The cache manager hands out this class's cache under this name; initialize empties it on
     * each call.
     */
    private static final String CACHE_NAME = "GFIProfileEntityWrapper";

    private static GFIProfileEntityWrapper wrapper = null;

    private RequestProfile service;
    private Map cache;

    /**
     * Synchronized, so two threads calling this for the first time still get the same instance.
     */
    public static synchronized GFIProfileEntityWrapper getProfileWrapper() {
        if (wrapper == null) wrapper = new GFIProfileEntityWrapper();
        return wrapper;
    }

    public synchronized void initialize(Properties props, GFICacheManager cacheMgr) throws GFICacheException {
        String source = props.getProperty(PROFILE_SOURCE);
        if (source == null) throw new GFICacheException(PROFILE_SOURCE + " is not set");
        try {
            service = new RequestProfile(source);
        } catch (Exception e) {
            throw new GFICacheException("cannot reach the profile service at " + source + ": " + e, e);
        }
        cache = cacheMgr.getCache(CACHE_NAME);
        // Drops answers cached by an earlier initialize, which may have used another source.
        cache.clear();
    }

    public GFIAresUserProfileEntity[] getAresProfileByMnemonic(String mnemonic, boolean refresh)
            throws GFICacheException, ProfileNotFoundException {
        return (GFIAresUserProfileEntity[]) lookup("mnemonic", mnemonic, refresh);
    }

    /** "*" gives every profile. */
    public GFIAresUserProfileEntity[] getAresProfileByLogin(String login, boolean refresh)
            throws GFICacheException, ProfileNotFoundException {
        return (GFIAresUserProfileEntity[]) lookup("login", login, refresh);
    }

    public GFIAresUserProfileEntity[] getAresProfileByLogin(String login)
            throws GFICacheException, ProfileNotFoundException {
        return getAresProfileByLogin(login, false);
    }

    public GFIAresUserProfileEntity getTraderProfileData(String traderNum)
            throws GFICacheException, ProfileNotFoundException {
        return (GFIAresUserProfileEntity) lookup("traderNum", traderNum, false);
    }

    /**
     * The result is whatever the service returned: an array for mnemonic and login look-ups, a
     * single entity for trader numbers, so callers cast it. For example, a login look-up of "X"
     * uses key "login:X". A refresh clears the whole cache, not only this key. Any kind other than
     * "mnemonic" or "login" goes to getTraderProfileData.
     */
    private Object lookup(String kind, String key, boolean refresh)
            throws GFICacheException, ProfileNotFoundException {
        if (service == null) throw new GFICacheException("GFIProfileEntityWrapper is not initialized");
        String cacheKey = kind + ":" + key;
        if (refresh) cache.clear();
        Object found = cache.get(cacheKey);
        // A null answer from the service is never served from the cache, so a null result is
        // fetched again on every look-up.
        if (found != null) return found;
        try {
            if (kind.equals("mnemonic")) found = service.getAresProfileByMnemonic(key);
            else if (kind.equals("login")) found = service.getAresProfileByLogin(key);
            else found = service.getTraderProfileData(key);
        } catch (ProfileNotFoundException e) {
            // Rethrown unchanged so callers can tell a missing profile apart from a service
            // failure, which the next catch wraps in GFICacheException.
            throw e;
        } catch (Exception e) {
            throw new GFICacheException("profile service failed on " + cacheKey + ": " + e, e);
        }
        cache.put(cacheKey, found);
        return found;
    }
}
