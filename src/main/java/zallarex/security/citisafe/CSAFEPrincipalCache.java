/*
 * Mutable id/password record; setPassword changes only this in-memory object, which later lookups
 * through the same CSAFEDbCache return.
 */
package zallarex.security.citisafe;

public class CSAFEPrincipalCache
{

    private String mId = null;
    private String mPassword = null;

    CSAFEPrincipalCache(String id,
                       String password)
    {
        mId = id;
        mPassword = password;
    }

    public String getId()
    {
        return mId;
    }


    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String passwd)
    {
        mPassword = passwd;
    }


}
