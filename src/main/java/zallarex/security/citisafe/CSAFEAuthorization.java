package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CSAFEAuthorization
 */

public class CSAFEAuthorization implements SecSystemAuthorization
{
    private CSAFEAuthorizationCache mAuthCache = null;
    private CSAFESession            mSession = null;

    /**
     * Constructor 
     */
    CSAFEAuthorization(CSAFEAuthorizationCache authCache,
                       CSAFESession sessionObj)
    {
        mAuthCache = authCache;
        mSession = sessionObj;
    }

    /**
     * Return the id of this authorizer.
     */
    public String getId()
    {
        return mAuthCache.getId();
    }

    /**
     * Add a privilege for principal in this authorizer.
     */
    public void addPrivilege(Principal principal, String attrData)
    {
        String prnId = principal.getName();
        mAuthCache.addPrivilege(prnId, attrData);
    }


    /**
     * Check access.  The access is valid if either:
     *
     * 1)  Principal already has the privilege data directly
     *
     * 2)  Get the profiles the principal belongs to, and do a
     *     recursive call to checkAccess, i.e. check if any of
     *     the principal's profiles have access.
     */
    public boolean checkAccess(Principal principal, String privData)
    {
        String prnId = principal.getName();
        return checkAccess(prnId, privData);
    }

    private boolean checkAccess(String prnId,
                                String privData)
    {
        log(mAuthCache.getId() + ".checkAccess(" + prnId + ", " + privData + ")");
        if (mAuthCache == null)
        {
            return false;
        }

        // Is the privilege part of the direct authorization?

        Vector privVector = mAuthCache.getPrivileges(prnId);
        if (privVector != null)
        {
            if (privVector.contains(privData))
            {
                return true;
            }
        }

        // Do recursive call with all profile ids

        Enumeration profiles = null;
        try
        {
            profiles = getProfilesForPrincipal(prnId);
        }
        catch (SecSystemException ssE)
        {
            // If we cannot retrieve profiles for principal,
            // then the access is false
            return false;
        }

        while (profiles.hasMoreElements())
        {
            String prfId = (String) profiles.nextElement();
            log (prfId);
            // Keep only the part after the first '='
            prfId = prfId.substring(prfId.indexOf('=')+1);
            log (prfId);
            if (checkAccess(prfId, privData))
            {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Retrieve the list of attributes associated with this principal,
     * directly or through its profiles (walked as checkAccess walks them)
     */
    public Vector getPrivileges(Principal principal)
    {
	String prnId = principal.getName();
	return getAllPrivileges(prnId);
    }

    private Vector getAllPrivileges(String prnId)
    {
        Vector privVector = new Vector();
        Vector direct = getPrivileges(prnId);
        if (direct != null)
        {
            privVector.addAll(direct);
        }

        Enumeration profiles = null;
        try
        {
            profiles = getProfilesForPrincipal(prnId);
        }
        catch (SecSystemException ssE)
        {
            return privVector;
        }

        while (profiles.hasMoreElements())
        {
            String prfId = (String) profiles.nextElement();
            // Keep only the part after the first '='
            prfId = prfId.substring(prfId.indexOf('=')+1);
            Vector prfPrivs = getAllPrivileges(prfId);
            for (int i = 0; i < prfPrivs.size(); i++)
            {
                if (!privVector.contains(prfPrivs.elementAt(i)))
                {
                    privVector.addElement(prfPrivs.elementAt(i));
                }
            }
        }
        return privVector;
    }

    private Vector getPrivileges(String prnId)
    {
        return mAuthCache.getPrivileges(prnId);
    }

   
    /**
     * Helper method to get the profiles the principal is a member of.
     * 
     */
    private Enumeration getProfilesForPrincipal(String prnId)
        throws SecSystemException
    {
        CSAFEAuthorization authz = (CSAFEAuthorization) 
            mSession.getAuthorization("prf_member");

        if (authz == null)
        {
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

        Vector v = authz.getPrivileges(prnId);
        if (v == null)
        {
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

        return v.elements();
    }



    private void log(String msg)
    {
    }

    private void logPrivs()
    {
        log(mAuthCache.getPrivHashTable().toString());
    }

}
