package zallarex.security.util;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
    Singleton class.
    Spawns a single thread if there are elements in the cache (=result_set) to be managed.
    The refresh method goes through all the caches (=result_sets) registered with it
    and removes all the elements that are older than the
    expiry time.
*/

class CacheRefreshThread implements Runnable
{
    // Singleton object 
    private static CacheRefreshThread mInstance = null;

    // Number of seconds we sleep between checks
    private static long SLEEPTIME = 60;

    // Number of seconds before a cache entry is expired
    private static long EXPIRYTIME = 30 * 60;    // 30 minutes

    // Proactively remove those entries that have a SLEEPTIME left to live
    private static boolean preemptiveCacheExpiry = false;

    // Set of caches we watch
    private Vector mCaches;

    private CacheRefreshThread (int numCaches)
        {
        mCaches = new Vector (numCaches);
        }

    /**
     * Creates the singleton on first use. Every registered table is scanned on each pass.
     * Synchronized with deregister, so concurrent calls see one singleton and one list size each.
     */
    public static synchronized boolean register (Hashtable cache)
        {
        if (mInstance == null)
            {
            mInstance = new CacheRefreshThread (1);
            }
        mInstance.add (cache);
        return true;
        }

    public static synchronized boolean deregister (Hashtable cache)
        {
        if (mInstance == null)
            {
            return false;
            }
        return mInstance.remove (cache);
        }

 

    /**
     * A thread is started only when the list grows to exactly one table. Registering again after
     * the thread has exited on an empty list starts a new one.
     */
    private void add (Hashtable cache)
        {
        mCaches.addElement (cache);
        // If is the first element, need to start the refresh thread
        if (mCaches.size () == 1)
            {
            new Thread (this).start ();
            }
        }

    private boolean remove (Hashtable cache)
        {
        return mCaches.removeElement (cache);
        }

    /**
     * Runs until a pass finds no registered tables. An interrupt only cuts the sleep short, so the
     * next pass starts early.
     */
    public void run ()
        {
        while (true)
            {
            log ("Checking caches for expired elements..."); 

            if (!refresh ())   // check to see if there actually is still a cache to be cleaned out
                {
                log ("Cache is empty. Exiting thread.");
                break;   // if not (still), let the thread die
                }
 
            try
                {
                log ("Sleeping for " + SLEEPTIME + " seconds...");
                Thread.sleep (SLEEPTIME * 1000);
                }
            catch (InterruptedException ie)
                {
                }
            }
        }

    /**
        Return true if there was a cache to clean, otherwise false
    */
    private boolean refresh ()
        {
        if (mCaches == null || mCaches.size () == 0)
            {
            return false;
            }
        // For each ResultSet remove old elements
        Enumeration caches = mCaches.elements ();
        while (caches.hasMoreElements ())
            {
            // A null table in the list is skipped by refreshCache.
            Hashtable cache = (Hashtable)caches.nextElement ();
            refreshCache (cache, preemptiveCacheExpiry ? SLEEPTIME : 0);
            }
        return true;
        }

    private void refreshCache (Hashtable cache, long preemptBy)
        {
        if (cache == null)
            {
            return;
            }
        Enumeration keys = cache.keys (); 
        while (keys.hasMoreElements ())
            {
            try
                {
                Object key = keys.nextElement ();
                // A value that is not a Cacheable makes the cast throw. That entry is left in
                // place and the scan goes on.
                Cacheable entry = (Cacheable)cache.get (key);
                // Check key timestamp; the age is in milliseconds, the limits in seconds
                long ttl = (new Date ()).getTime () - entry.getTimestamp ();
                // With preemptBy 0 the limit is 30 * 60 * 1000 = 1,800,000 ms of age. With
                // preemptBy 60 it is (1800 + 60) * 1000 = 1,860,000 ms.
                if (ttl > (EXPIRYTIME + preemptBy) * 1000)   // entry has expired or will expire in the next SLEEPTIME seconds
                    {
                    cache.remove (key);
                    }
                }
            catch (ClassCastException cce)
                {
                // Entry is not a Cacheable
                }
            }
        }

    private void log (String msg)
        {
        // Logger.message writes only at LOG_ALL, so these lines appear only at that level.
        Logger.message ("CacheRefresh> " + msg);
        }
    }
