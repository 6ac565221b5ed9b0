/*
 * Pairs a cached value with the time it was wrapped, which the refresh thread compares with the
 * current time to remove expired entries.
 */
package zallarex.security.util;

import java.util.Date;

public class Cacheable
    {
    private Object mCacheObject;
    private long mTimestamp;

    public Cacheable (Object obj)
        {
        mCacheObject = obj;
        // Milliseconds since the epoch, set once; each put in Cache wraps the value anew, so
        // re-putting a key restarts its age.
        mTimestamp = (new Date ()).getTime ();
        }

    public long getTimestamp ()
        {
        return mTimestamp;
        }

    public Object getObject ()
        {
        return mCacheObject;
        }
    }
