package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;

import java.util.Hashtable;

public class CSAFEPrincipal implements SecSystemPrincipal
{
    private CSAFEPrincipalCache mPrincipalCache = null;
    private CSAFETicket         mTicket = null;

    /**
     * Constructor in package private scope
     */ 
    CSAFEPrincipal(CSAFEPrincipalCache prnCache)
    {
        mPrincipalCache = prnCache;
	mTicket = null;
    }

    /**
     * Returns the true user id.
     */ 
    public String getId()
    {
        return mPrincipalCache.getId();
    }

    public Hashtable getProfile()
    {
        throw new UnsupportedOperationException();
    }


    public void changePassword(String oldPassword, String newPassword)
        throws SecSystemException
    {
        // Old password is correct, if either it's the password
        // or the password appended with 'chg.
        String actualPassword = mPrincipalCache.getPassword();


        // If either password is not correct
        // throw exception

        if (!oldPassword.equals(actualPassword) &&
             !oldPassword.equals(actualPassword+"chg"))
        {
            throw new SecSystemException(100);
        }

        // Ensure min password length
        if (newPassword.length() < 8)
        {
            throw new SecSystemException(201);
        }
        
        // Change password
        mPrincipalCache.setPassword(newPassword);
    }



}
