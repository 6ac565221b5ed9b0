/*
 * Loads a line-based store once, at construction, into two in-memory tables: principal id to
 * CSAFEPrincipalCache, and entitlement name to CSAFEAuthorizationCache. Each line is split at its
 * first '=' into a case-insensitive tag and a value, and parse cuts the value's ':'-separated
 * fields. After construction the getters only read the tables. A table stays null when no matching
 * line was read, and the getters turn that null into exceptions.
 */
package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;

public class CSAFEDbCache
{
    /**
     * Both tables stay null until the first line of their kind is read, and the getters rely on
     * that null.
     */
    private Hashtable mPrincipalsCache = null;
    private Hashtable mEntitlementsCache = null;

    /**
     * Constructor.
     * Read all db data.
     *
     */
    public CSAFEDbCache()
    {
        final String propName = "citisafe.db.path";
        final String dbFileName = "citisafe.db";

	URL urlDb = null;
        Reader dbReader;

        try
        {
            // Directory holding citisafe.db; falls back to the current directory when the property
            // is unset.
            String dbPath = System.getProperty(propName, ".");

	    // Only http: and ftp: prefixes are opened as URLs; any other value is treated as a
	    // file-system directory.
	    if (dbPath.startsWith("http:") || dbPath.startsWith("ftp:"))
	    {
		urlDb = new URL (dbPath + "/" + dbFileName);
		dbReader = new InputStreamReader(urlDb.openStream());
	    }

            else
	    {
		dbReader = new FileReader(dbPath + "/" + dbFileName);
	    }
        }
	catch (Exception e)
        {
	    // Any failure here, such as a missing file or a malformed URL, leaves dbReader null so the
	    // class-path lookup below is tried instead of aborting.
	    e.printStackTrace();
	    System.out.println("Could not read property " + propName + ". Using defaults");
	    dbReader = null;
        }   

	if (dbReader == null)
	{
	    ClassLoader cl = this.getClass().getClassLoader();
	    
	    InputStream strm = cl.getResourceAsStream(dbFileName);
	    if (strm == null)
	    {
		// Returning here leaves both tables null, so getPrincipalCache throws NotLoggedOn and
		// getAuthorizationCache throws NotFound.
		return;	// no store: getPrincipalCache reports NotLoggedOn
	    }

	    // create an input stream reader and buffered reader
	    
	    dbReader = new InputStreamReader(strm);
	}

	BufferedReader db = new BufferedReader( dbReader );

	try
        {
            String oneLine = db.readLine();

            while (oneLine != null)
            {
                // The tag is lowercased and trimmed, so " Principal =u1:pw1" still counts as a
                // principal line. The value (field 2 to end of line) is kept untrimmed, including
                // any further '='. Lines with any other tag, blank lines included, are skipped.
                String entity = parse (oneLine, '=', 1, false).toLowerCase().trim();
                String value  = parse (oneLine, '=', 2, true);

                if (entity.equals ("principal"))
                {
                    addPrincipalCache (value);
                }
                else if (entity.equals ("entitlement"))
                {
                    addEntitlementCache (value);
                }

                oneLine = db.readLine();
            }

            db.close();
        }
        catch (IOException ioe)
        {
            // After a read failure, the entries read before it stay in the tables.
            ioe.printStackTrace();
        }
    }

    /**
     * Get the principal cache object for the specified id.
     */
    public CSAFEPrincipalCache getPrincipalCache (String prnId)
        throws SecSystemException
    {
        if (mPrincipalsCache == null)
        {
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }

        // Returns null for an unknown id; callers turn that into NotFound or AuthenticationFailed.
        return (CSAFEPrincipalCache) mPrincipalsCache.get(prnId);
    }

    /**
     * Add a principal cache
     */
    private void addPrincipalCache (String prnInfo)
    {
        if (mPrincipalsCache == null)
        {
            mPrincipalsCache = new Hashtable(1);
        }

        // The password is everything after the first ':', so it may itself contain ':'. A repeated
        // principal id replaces the earlier entry.
        String prnId = parse(prnInfo, ':', 1, false);
        String password = parse(prnInfo, ':', 2, true);

        CSAFEPrincipalCache prn;
        prn = new CSAFEPrincipalCache (prnId, password);

        mPrincipalsCache.put(prn.getId(), prn);
    }


    /**
     * Get the entitlement cache object for the specified id.
     */
    public CSAFEAuthorizationCache getAuthorizationCache(String entName)
        throws SecSystemException
    {
        System.out.println("In getAuthorizationCache entName="+entName);
        // Never returns null: no entitlement lines at all, or an unknown name, both give NotFound.
        if (mEntitlementsCache == null)
        {
            System.out.println("No Entitlements found");
            throw new SecSystemException(SecSystemException.NotFound);
        }
	
        System.out.println("Call for getAuthorizationCache:" + entName + ":");

        CSAFEAuthorizationCache retCache =  
	    (CSAFEAuthorizationCache) mEntitlementsCache.get(entName);
        
	if (retCache != null)
	{
		return retCache;
	}
	else
	{
	     throw new SecSystemException(SecSystemException.NotFound);
	}
    }


    /**
     * Add an entitlement cache
     */
    private void addEntitlementCache (String entlInfo)
    {
        if (mEntitlementsCache == null)
        {
            mEntitlementsCache = new Hashtable(1);
        }

        // Example: "prf_member:u1:prf=admin" gives entlId "prf_member", prnId "u1" and attrData
        // "prf=admin"; attrData runs to end of line.
        String entlId = parse (entlInfo, ':', 1, false);
        String prnId = parse (entlInfo, ':', 2, false);
        String attrData = parse (entlInfo, ':', 3, true);
        System.out.println("Entitlement:" 
                           + entlId + ":" 
                           + prnId + ":"
                           + attrData );       

        CSAFEAuthorizationCache authzCache;
	// Lines naming the same entitlement accumulate in one cache, and repeated attrData for the
	// same principal collapses in its HashSet. The put below is needed for a new cache and
	// harmless for an existing one.
	authzCache = (CSAFEAuthorizationCache) mEntitlementsCache.get(entlId);
        if (authzCache == null)
        {
            authzCache = new CSAFEAuthorizationCache(entlId);
        }

        authzCache.addPrivilege(prnId, attrData);
	mEntitlementsCache.put (authzCache.getId(), authzCache);
    }


    /**
     * Parse a string, return enumerated piece.
     * First piece is fieldnum 1.
     */
    private String parse (String in, char delimiter, 
                          int fieldnum, boolean tillEOL)
    {
        int indexEnd;
        int index = 0;
        // Each pass skips past one more delimiter. Example: parse("u1:pw1", ':', 2, true) finds
        // ':' at 2, sets index 3 and returns "pw1". With fieldnum 1 the loop does not run and
        // index stays 0.
        for (int i = 1;  i < fieldnum;  ++i)
        {
            index = in.indexOf(delimiter, index);
            if (index < 0)
            {
                break;
            }
            ++index;
        }

        // Asking for a field beyond the available delimiters yields null, e.g. field 3 of "a:b".
        if (index < 0)
        {
            return null;
        }

        indexEnd = in.indexOf (delimiter, index);

        // The last field, or any field with tillEOL set, takes the rest of the string, later
        // delimiters included.
        if (indexEnd < 0 || tillEOL)
        {
            return in.substring (index);
        }            
        else
        {
            return in.substring (index, indexEnd);
        }
    }



}
