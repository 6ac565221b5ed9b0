/*
 * Per-session front end over a CSAFEDbCache that the constructor loads afresh. Logging in, by
 * password or by presenting a ticket, stores the user id, a CSAFETicket and a CSAFEPrincipal whose
 * "prf_member" profile holds the user's group names. isLoggedIn is true exactly while a ticket is
 * stored. getPrincipal and getAuthorization require that state, and each authorization gets this
 * session back so its profile lookups also pass through getAuthorization. authenticate and
 * authenticateWithPassword check credentials without changing session state.
 */
package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;

import java.util.Vector;

/** CSAFESession
 *
 */
public class CSAFESession implements SecSystemSession {

    private CSAFEDbCache        mDbCache = null;
    private String              mId = null;
    private CSAFEPrincipal      mPrincipal = null;
    /**
     * Its presence alone means logged in; expiry is checked only when a ticket is presented to
     * login or authenticate.
     */
    private CSAFETicket         mTicket = null;

    public CSAFESession() {
        // Each session reads the store anew, so password changes made through one session's
        // principals are not seen by another session.
        mDbCache = new CSAFEDbCache();
    } /* CSAFESession() */

    /**
     * Check the login/password and create a ticket.
     */
    public void login(String id, String password)
        throws SecSystemException
    {
	System.out.println("mSession.login:"
			   +id);
        // Checked before the table lookup, since Hashtable rejects a null key.
        if (id == null)
        {
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

        CSAFEPrincipalCache prnCache;
        prnCache = mDbCache.getPrincipalCache(id);
        if (prnCache == null)
        {
            throw new SecSystemException (SecSystemException.NotFound);
        }

        // mId is recorded before the password check, so it stays set even when the check below
        // fails.
        mId = id;

        if (password == null)
        {
            password = getNonInteractivePassword(id);
            if (password == null)
            {
                throw new SecSystemException(SecSystemException.AuthenticationFailed);
            }
        }

        try {
            // The ticket string carries only the id and an address, so CSAFETicket takes the
            // current time as its creation time and the global lifetime as its lifetime.
            if (password.equals(prnCache.getPassword()))
            {
                //if password is correct
                mTicket = new CSAFETicket(mId+":"+"0.0.0.0");
                mPrincipal = new CSAFEPrincipal(prnCache, getGroups(prnCache.getId()));
            }
            else
            {
                // A wrong password drops any ticket from an earlier login, which logs the session
                // out. A password equal to the stored one plus "chg" (stored "pw1", given
                // "pw1chg") raises ChangePassword instead of AuthenticationFailed.
                mTicket = null;
                if (password.equals(prnCache.getPassword()+"chg"))
                {
                    throw new SecSystemException(SecSystemException.ChangePassword);
                }
                throw new SecSystemException(SecSystemException.AuthenticationFailed);
            }
	} catch(SecSystemException cse) {
		throw cse;
	}
    } /* login(String id, String password) */


    /**
     * Revalidate a ticket (i.e. basically verify the ticket) and
     * take it over as the session's ticket.
     */
    public void login(String id, SecSystemCredential ticket)
        throws SecSystemException
    {
        if (id==null || ticket==null) {
            System.out.println("id or ticket null");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

        mId = id;

	System.out.println("Id:"
			   +id
			   +", ticket:"
			   +ticket);
			   
			   
        CSAFEPrincipalCache prnCache;
        prnCache = mDbCache.getPrincipalCache(id);
        if (prnCache == null)
        {
            System.out.println("Principal not found in cache");
            throw new SecSystemException (SecSystemException.NotFound);
        }

        // The ticket is cleared before validation, so every failure from here on leaves the
        // session logged out. Failures above this line keep any previous ticket.
        mTicket = null;

	//test for the validity of ticket
        if (!ticket.isValid()) 
        {
            System.out.println ("Ticket is not valid");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
	
	if (ticket.hasExpired())
	{
	    System.out.println("Ticket has expired");
	    throw new SecSystemException(SecSystemException.RefreshTicket);
	}
	
	System.out.println("mId:"+mId+"Ticket user id:"
			   +((ticket.getUserId()==null)?"null":ticket.getUserId()));
	
        // The ticket must belong to the id being logged in; a ticket with a null user id fails
        // here because mId.equals(null) is false.
        if (!mId.equals(ticket.getUserId()))
        {
            System.out.println("user ids:"+mId+" and "+ticket.getUserId()+" do not match");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
        
        // Precondition: any other SecSystemCredential type passes the checks above and then fails
        // here with ClassCastException.
        mTicket = (CSAFETicket)ticket;
        mPrincipal = new CSAFEPrincipal(prnCache, getGroups(prnCache.getId()));

    } /* login(String id, SecSystemCredential ticket) */


    /**
     * Verify the user id and Ticket (i.e. basically verify the ticket).
     */
    public void authenticate(String id, SecSystemCredential ticket)
        throws SecSystemException
    {
        if (id==null || ticket==null) {
            System.out.println("id or ticket null");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

	System.out.println("Id:"
			   +id
			   +", ticket:"
			   +ticket);
			   
			   
        CSAFEPrincipalCache prnCache;
        prnCache = mDbCache.getPrincipalCache(id);
        // Unlike login, an unknown id is reported as AuthenticationFailed, not NotFound.
        if (prnCache == null)
        {
            System.out.println("Principal not found in cache");
            throw new SecSystemException (SecSystemException.AuthenticationFailed);
        }

	//test for the validity of ticket
        if (!ticket.isValid()) 
        {
            System.out.println ("Ticket is not valid");
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
	
	if (ticket.hasExpired())
	{
	    System.out.println("Ticket has expired");
	    throw new SecSystemException(SecSystemException.RefreshTicket);
	}

        // Success only returns; no session field is touched.
        if (!id.equals(ticket.getUserId()))
        {
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }
    }



    /**
     * Check the login/password and create a ticket
     */
    public SecSystemCredential 
        authenticateWithPassword(String id, String password)
        throws SecSystemException
    {
        CSAFEPrincipalCache prnCache = mDbCache.getPrincipalCache(id);
        if (prnCache == null)
        {
            throw new SecSystemException (SecSystemException.NotFound);
        }
        if (password == null)
        {
            password = getNonInteractivePassword(id);
        }
        if (!password.equals(prnCache.getPassword()))
        {
            // The same "chg" suffix rule as in login picks ChangePassword over
            // AuthenticationFailed.
            throw new SecSystemException(password.equals(prnCache.getPassword()+"chg") ? SecSystemException.ChangePassword : SecSystemException.AuthenticationFailed);
        }
        // Returns a fresh ticket without storing it, so the session's login state is unchanged.
        return new CSAFETicket(id+":"+"0.0.0.0");
    }

    public boolean isLoggedIn()
    {
        // An expired stored ticket still counts as logged in here.
        return mTicket != null;
    }

    public void logout() {
        // Only the ticket is cleared; mId and mPrincipal keep their values, but getPrincipal
        // refuses to return them until the next login.
        mTicket = null;
    }


    /**
     * Retrieve the session's ticket.
     * @see SecSystemCredential
     */
    public SecSystemCredential getTicket()
    {
        return mTicket;
    }


    /**
     * Get a Principal object for the named user
     * @see SecSystemPrincipal
     */
    public SecSystemPrincipal getPrincipal(String name)
        throws SecSystemException
    {
        if (!isLoggedIn())
        {
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }

	if (mPrincipal==null) {
	    System.out.println("Principal for "
			       +name
			       +" not found");
	    throw new SecSystemException(SecSystemException.NotFound);
	}
        // The logged-in user gets the cached principal; any other name gets a new CSAFEPrincipal
        // built on each call.
        if (mPrincipal.getId().equals(name))
        {
            return mPrincipal;
        }

        CSAFEPrincipalCache prnCache;
        prnCache = mDbCache.getPrincipalCache(name);
        if (prnCache == null)
        {
            System.out.println("Principal not found in cache");
            throw new SecSystemException (SecSystemException.NotFound);
        }

        return new CSAFEPrincipal(prnCache, getGroups(prnCache.getId()));
    }

    /**
     * Get a SecSystemAuthorization object
     * @see SecSystemAuthorization
     */
    public SecSystemAuthorization getAuthorization(String name)
        throws SecSystemException
    {
	System.out.println("Name in mSession.getAuthorization ="
			    +name);
	
        if (!isLoggedIn())
        {
            System.out.println("Not logged in");
            throw new SecSystemException(SecSystemException.NotLoggedOn);
        }

        // Builds a new wrapper on each call around the shared CSAFEAuthorizationCache, so
        // privileges added through it persist in this session's store. An unknown name raises
        // NotFound. Passing this lets CSAFEAuthorization fetch "prf_member" through
        // getAuthorization, which needs the session to be logged in.
        return new CSAFEAuthorization(mDbCache.getAuthorizationCache(name),
                                      this);
    }


    /**
     * The profiles the principal is a member of ("prf_member"), as bare names.
     */
    private Vector getGroups(String id)
    {
        Vector groups = new Vector();
        try
        {
            // Reads the store directly, bypassing the logged-in check. Each entry is cut after its
            // first '=', e.g. "prf=admin" becomes "admin"; an entry without '=' is kept whole
            // because indexOf gives -1.
            Vector privs = mDbCache.getAuthorizationCache("prf_member").getPrivileges(id);
            for (int i = 0; privs != null && i < privs.size(); i++)
            {
                String prfId = (String) privs.elementAt(i);
                groups.addElement(prfId.substring(prfId.indexOf('=')+1));
            }
        }
        catch (SecSystemException ssE)
        {
            // No "prf_member" entitlement: no groups
        }
        // Returns an empty Vector, never null, when the entitlement is missing or lists nothing
        // for id.
        return groups;
    }

    private String getNonInteractivePassword(String id)
    {
        return id + "pass";
    }


}
