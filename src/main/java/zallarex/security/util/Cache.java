package zallarex.security.util;

import java.util.Hashtable;

/**
 * Wraps every value in a Cacheable so the shared refresh thread can drop entries by age. The same
 * table object is registered, so its removals are seen by get.
 */
public class Cache
    {
    private Hashtable mCache;

    /**
        Default constructor. <p>
        Sets up a hashtable with default
        capacity, and registers the hashtable
        with the CacheRefreshThread, which updates
        the entries.  If the thread is not active, it is
        started.
    */
    public Cache ()
        {
        mCache = new Hashtable ();
        init ();
        }

    /**
        Parameterized constructor. <p>
        Sets up a hashtable with initial size equal to passed value, and registers the hashtable
        with the CacheRefreshThread, which updates
        the entries.  If the thread is not active, it is
        started.
    */
    public Cache (int size)
        {
        mCache = new Hashtable (size);
        init ();
        }

    /**
     * Place a cacheable element into the cache. The cacheElement is automatically encapsulated in a Cacheable.
     */
    public void put (String key, Object value)
        {
        Cacheable c = new Cacheable (value);
        // A null key makes Hashtable throw NullPointerException. A null value is allowed because
        // it is stored wrapped.
        mCache.put (key, c);
        }

    /**
        Get the element with the specified key from the cache.
    */
    public Object get (String key)
        {
        // A key that was never put, has expired, or holds a wrapped null all give null here.
        Cacheable c = (Cacheable)mCache.get (key);
        if (c == null)
            {
            return null;
            }
        return c.getObject ();
        }

    /* Utility methods */

    private void init ()
        {
        // Register with the cache refresh thread
        CacheRefreshThread.register (mCache);
        }

    private void terminate ()
        {
        // After this the refresh thread no longer scans this table.
        CacheRefreshThread.deregister (mCache);
        }

    }
