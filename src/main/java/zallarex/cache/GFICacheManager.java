package zallarex.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GFICacheManager
 * Holds named caches; each cache is a synchronized map, made on first use.
 */
public class GFICacheManager {

    private final Map caches = new HashMap();

    public synchronized Map getCache(String name) {
        Map cache = (Map) caches.get(name);
        if (cache == null) {
            cache = Collections.synchronizedMap(new HashMap());
            caches.put(name, cache);
        }
        return cache;
    }
}
