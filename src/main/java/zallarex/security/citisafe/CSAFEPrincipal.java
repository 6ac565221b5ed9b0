package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;

import java.util.Hashtable;
import java.util.Vector;

public class CSAFEPrincipal implements SecSystemPrincipal
{
    private CSAFEPrincipalCache mPrincipalCache = null;
    private CSAFETicket         mTicket = null;
    private Hashtable           mProfile = new Hashtable();

    /**
     * Constructor in package private scope
     */ 
    CSAFEPrincipal(CSAFEPrincipalCache prnCache, Vector groups)
    {
        mPrincipalCache = prnCache;
        mProfile.put("prf_member", groups);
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
        return mProfile;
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
            throw new SecSystemException(SecSystemException.AuthenticationFailed);
        }

        // Ensure min password length
        if (newPassword.length() < 8)
        {
            throw new SecSystemException(SecSystemException.PasswordTooShort);
        }
        
        // Change password
        mPrincipalCache.setPassword(newPassword);
    }



}
