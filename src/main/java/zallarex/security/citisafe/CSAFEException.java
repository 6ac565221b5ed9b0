/*
 * Checked exception with an optional message; both constructors are package-private.
 */
package zallarex.security.citisafe;

public class CSAFEException
    extends Exception
{

    CSAFEException(String msg)
    {
        super(msg);
    }

    CSAFEException()
    {
    }


}
