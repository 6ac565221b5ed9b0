package zallarex.security.citisafe;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * CSAFEAuthorizationCache.
 * A class that represents an authorization from the db point of view.
 * It contains a hashtable that holds the privileges for each principal.
 * For each principal (key in hashtable) there is an HashSet 
 * that contains the attribute data for that (principal, authorization, entitlement)
 */

public class CSAFEAuthorizationCache
{

    private String mId = null;

    // Hastable of HashSets, key is principal id
    // HashSet member of the hashtable contains String Objects
    private Hashtable mPrivs = null;

    CSAFEAuthorizationCache(String id,
                       Hashtable privs)
    {
        mId = id;
        mPrivs = privs;
    }
    
    CSAFEAuthorizationCache(String id)
    {
        mId = id;
        mPrivs = new Hashtable(1);
    }


    public String getId()
    {
        return mId;
    }


    public void addPrivilege(String prnId, String attrData)
    {
        HashSet privMapping = (HashSet) mPrivs.get(prnId);
        if (privMapping == null)
        {
            privMapping = new HashSet(1);
        }

        privMapping.add(attrData);
        mPrivs.put(prnId, privMapping);
    }

    /**
     * Get the HashSet (as a Vector!!!) of privileges
     * for the specified principal.
     */
    public Vector getPrivileges(String prnId)
    {
        System.out.println("In " + mId + ".getPrivileges(" + prnId + ")");

	if (mPrivs == null)
	{
	    return null;
	}

        HashSet privMapping = (HashSet) mPrivs.get(prnId);
        if (privMapping == null)
        {
            return null;
        }

        int size = privMapping.size();
        Iterator iter = privMapping.iterator();
        
        Vector v = new Vector(size);
        while (iter.hasNext())
        {
            Object o = iter.next();
            v.addElement(o);
        }

        System.out.println("Leaving " + mId + ".getPrivileges");
        return v;
    }

    /**
     * Return hashtable for debugging only!!!!!!
     */
    public Hashtable getPrivHashTable()
    {
        return mPrivs;
    }
}
