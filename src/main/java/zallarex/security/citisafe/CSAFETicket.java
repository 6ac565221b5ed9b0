package zallarex.security.citisafe;

import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;

import java.util.Date;

/**
 * CSAFETicket.java
 *
 */

public class CSAFETicket implements SecSystemCredential
{
    /**
     * The global value for the lifetime of the ticket
     */
    private static long LIFETIME  = loadLifetime();

    /**
     * The userid
     */    
     private String mUserId;

    /**
     * The user ip address
     */
     private String mUserIp;


    /**
     * The timestamp of when this ticket was created
     * Number of milliseconds since January 1, 1970, 00:00:00 GMT.
     */
     private long mCreateTime;


    /**
     * The lifetime this ticket.
     * Number of milliseconds before ticket expires.
     */
     private long mLifetime;


    /**
     * The only constructor in this class.
     * Constructs a ticket out of the string representation of the ticket
     *
     * The string representation looks like:
     * yyy:xxx:tttttt:llllll
     *
     * where yyy:  userid
     *       xxx:  userip
     *       tttttt: time in milliseconds (since 01/01/1970)
     *               when ticket was created
     *       llllll: the lifetime for ticket, in seconds !!!
     *
     * Any missing value is going to automatically be replaced
     * by default.
     */
    public CSAFETicket(String ticketString) throws SecSystemException
    {
        int indexPrev = 0;
        int index = ticketString.indexOf(':');
        if (index < 0)
        {
            throw new SecSystemException("Invalid ticket string");
        }
        //First get the userid
        String userId = ticketString.substring(indexPrev, index);

        indexPrev = index+1;
        index = ticketString.indexOf(':', indexPrev);

        if (index < 0)
        {
            String userIp = ticketString.substring(indexPrev);
            setTicketValues(userId, userIp, -1, -1);
            return;
        }
        //Get userip if part of the string
        String userIp = ticketString.substring(indexPrev, index);

        indexPrev = index+1;
        index = ticketString.indexOf(':', indexPrev);
        if (index < 0)
        {
            long createTime = Long.parseLong( ticketString.substring(indexPrev) );
            setTicketValues(userId, userIp, createTime, -1);
            return;
        }
        
        long createTime = Long.parseLong( ticketString.substring(indexPrev, index) );

        indexPrev = index+1;
        // Get life time if part of the string
        long lifetime = Long.parseLong(ticketString.substring(indexPrev));
        lifetime *= 1000;   // Convert to milliseconds

        setTicketValues(userId, userIp, createTime, lifetime);
    }

    /**
     * Set the ticket fields, replacing out-of-range creation time
     * and lifetime by the defaults.
     */
    private void setTicketValues(String userId, String userIp,
                                 long createTime, long lifetime)
    {
        mUserId = userId;
        mUserIp = userIp;

        // Set the creation value
        long curtime = new Date().getTime();
        if (createTime > curtime || createTime < 0)
            mCreateTime = curtime;          // Use current
            else
                mCreateTime = createTime;

        // Set the lifetime value
        if (lifetime > LIFETIME || lifetime < 0)
            mLifetime = LIFETIME;      // Use global
        else
            mLifetime = lifetime;
    }

    /**
     * Returns the string representation of this ticket.
     * 
     * The string representation looks like:
     * yyy:xxx:tttttt:llllll
     *       
     * where yyy:  userid
     *       xxx:  userip
     *       tttttt: time in milliseconds (since 01/01/1970)
     *               when ticket was created
     *       llllll: the lifetime for ticket, here in seconds  !!!!!
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer (mUserId);
        s.append(":");
        s.append(mUserIp);
        s.append(":");
        s.append(mCreateTime);
        s.append(":");
        s.append(mLifetime/1000);  // Remove 3 zeroes, i.e. milliseconds
        return s.toString();
    }


    /**
     * Has the ticket expired
     */
     public boolean hasExpired() 
     {
        long timeNow = new Date().getTime();

	System.out.println("timeNow:"
			   +timeNow
			   +" mCreateTime:"
			   +mCreateTime
			   +" mLifetime:"
			   +mLifetime);

        return timeNow > mCreateTime + mLifetime; 
     }       


    public boolean isValid()
    {
        // Ticket is invalid if lifetime has expired
        if (hasExpired())
            return false;

        return mUserId != null && mUserIp != null;
    }


    /**
     * Returns the userId.
     */
    public String getUserId() 
    {
        return mUserId;
    }


    /**
     * Returns time to live in seconds
     */
    public long getTTL()
    {
        long timenow = new Date().getTime();
        return (mCreateTime + mLifetime - timenow) / 1000;
    }

    
    /**
     * Load the lifetime for Tickets (in milliseconds).
     * Look in system properties for "citisafe.ticket.lifetime"
     *
     */
    private static long loadLifetime()
    {
        // Set lifetime to default value (i.e. 30 seconds)
        long defaultLifetime = 30000;
        String defaultPropVal = String.valueOf (defaultLifetime);

        String propVal;


        // Look for lifetime as a system property

        try {
            propVal = System.getProperty("citisafe.ticket.lifetime", defaultPropVal);
	    
	    System.out.println("From Prop Expiretime is:"
			       + Long.parseLong(propVal));
	    
        }
        catch (Exception e)
        {
            propVal = defaultPropVal;
	    
	    System.out.println("Default Expiretime is:"
			       + Long.parseLong(propVal));
        }

        return Long.parseLong (propVal);
	
    }

}
