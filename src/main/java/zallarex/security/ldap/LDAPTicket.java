/*
 * Carries a login ticket made of a user DN, a client IP, a creation time in milliseconds and a
 * lifetime, and converts it to and from a colon-separated string that toString wraps in Base64.
 * The package makes new tickets with create and rebuilds received ones with the public
 * constructor; both routes go through setTicketValues, which clamps the times. hasExpired, isValid
 * and getTTL judge the ticket against the current clock, and getMsgDigest hashes the encoded form.
 */
package zallarex.security.ldap;

import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.util.Base64;

import java.security.MessageDigest;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * LDAPTicket represents a simple ticket credential for this implementation.
 */
public class LDAPTicket implements SecSystemCredential
  {
  static Category cat = Category.getInstance(LDAPTicket.class.getName());
  static
    {
    Category root = Category.getRoot();    
    if (!root.getAllAppenders().hasMoreElements())
       {
       BasicConfigurator.configure();
       Category.getRoot().setPriority(Priority.WARN);
       }
    }

  /** default ticket lifetime is 1 hour. */
  public static final long LIFETIME = 3600000L;
  
  private String mUidDn;
  private String mUserIp;
  private long   mCreateTime;
  /**
   * Held in milliseconds, but asString writes it in seconds.
   */
  private long   mLifetime;
  
  // private constructor only called by create()
  private LDAPTicket() {}
  
  /**
   * Attempts to represent an encoded ticket string with a ticket object.
   *
   *@param encodedTicketString encoded ticket string.
   */
  public LDAPTicket(String encodedTicketString)
       throws SecSystemException
    {
    // Expects "uidDn:userIp:createTime:lifetimeSeconds". Trailing fields may be left out, and then
    // -1 is passed so that setTicketValues fills in defaults. The DN ends at the first colon, so a
    // DN must not contain one.
    try
      {
      String ticketString = 
              Base64.decode(encodedTicketString);
      System.out.println (">>>>>>>>>>>>>> ticket string decoded");
      int indexPrev = 0, index = 0;
      char delimiter = ':';
      index = ticketString.indexOf(delimiter);
      if (index < 0)
        throw new SecSystemException("Invalid ticket string");
      String uidDn = ticketString.substring(indexPrev, index);

      indexPrev = index+1;
      index = ticketString.indexOf(delimiter, indexPrev);
      if (index < 0)
        {
        String userIp = ticketString.substring(indexPrev);
        setTicketValues (uidDn, userIp, -1, -1);
        return;
        }
      String userIp = ticketString.substring(indexPrev, index);

      indexPrev = index+1;
      index = ticketString.indexOf(delimiter, indexPrev);
      if (index < 0)
        {
        long createTime = Long.parseLong(ticketString.substring(indexPrev));
        setTicketValues (uidDn, userIp, createTime, -1);
        return;
        }
      long createTime = Long.parseLong(ticketString.substring(indexPrev, index));

      indexPrev = index+1;
      // Any text after a fourth colon stays in this field and makes parseLong fail. For a final
      // field of "3600" the lifetime becomes 3600000 ms, which matches asString dividing by 1000.
      long lifetime = Long.parseLong(ticketString.substring(indexPrev));
      // lifetime is stored in seconds
      lifetime *= 1000L;
      setTicketValues (uidDn, userIp, createTime, lifetime);
      }
    catch (Exception exc)
      { 
      // Decode and number-format failures are rethrown as SecSystemException carrying the original
      // exception's text, so callers see one exception type.
      if (exc instanceof SecSystemException)
        throw (SecSystemException)exc;
      else
        throw new SecSystemException (exc.toString());
      }
    }
    
  private void setTicketValues (String uidDn, String userIp, 
                                long createTime, long lifetime)
    {
    mUidDn = uidDn;
    mUserIp = userIp;
    long curtime = new Date().getTime();
    // A negative or future creation time is replaced by the current time, so a decoded ticket
    // cannot start later than the moment it was read.
    if (createTime > curtime || createTime < 0)
      mCreateTime = curtime;
    else
      mCreateTime = createTime;
    // A negative lifetime, whether -1 from a short ticket string or from a create caller, falls
    // back to LIFETIME.
    if (lifetime < 0)
      mLifetime = LIFETIME;
    else
      mLifetime = lifetime;    
    }
  
  String asString()
    {
    StringBuffer s = new StringBuffer(mUidDn);
    s.append(":");
    s.append(mUserIp);
    s.append(":");
    s.append(mCreateTime);
    s.append(":");
    // Truncates to whole seconds, so 1500 ms is written as 1 and a round trip through the
    // constructor yields 1000 ms.
    s.append(mLifetime / 1000L);
    return s.toString();
    }
  
 /**
  * Computes a SHA digest of the encoded ticket string.
  *
  *@return hex string of the digest, or an error message on failure.
  */  
  String getMsgDigest()
    {
    String str = null;
    try
      {
      MessageDigest md = java.security.MessageDigest.getInstance("SHA");
      // Digests the Base64 text from toString rather than the raw fields, using the platform
      // default charset for the bytes.
      md.update(toString().getBytes());
      byte[] buf = md.digest();
          
      StringBuffer sb = new StringBuffer(2 * buf.length);
      for (int i = 0; i < buf.length; i++)
        {
        // Masks the signed byte to 0..255 and pads single hex digits, so a byte of 10 becomes "0a"
        // and every byte adds exactly two characters.
        int x = buf[i] & 0xff;
        if (x < 16)
          sb.append( '0' );
        sb.append(Integer.toHexString(x));
        }
      str = sb.toString();
      }
    catch (Exception exc)
      {
      str = "LDAPTicket.getMsgDigest() got exception.\n" + exc.toString();
      cat.error (str);
      }
    return str;
    }
  
  public String toString()
    {
    return Base64.encode(asString());
    }
  
  public boolean hasExpired()
    {
    long timeNow = new Date().getTime();
    // The comparison is strict, so at exactly creation time plus lifetime the ticket still counts
    // as live.
    return timeNow > mCreateTime + mLifetime;
    }
  
  public boolean isValid()
    { 
    if (hasExpired())
      return false; 
    else
      return (mUidDn != null && mUserIp != null);
    }
  
  public String getUserId()
    {
    // For "uid=u1,ou=people" the text before the first comma is "uid=u1" and the part after its
    // first "=" is "u1". The result is null when either separator is missing.
    int index = mUidDn.indexOf(",");
    if (index < 0)
      return null;
    String uidStr = mUidDn.substring(0, index);
    index = uidStr.indexOf("=");
    if (index < 0)
      return null;
    return uidStr.substring(index+1);
    }
  
  String getUidDn() 
    { return mUidDn; }
  
 /**
  * Get time to live left in a ticket.  
  *
  *@return the time to live left in the ticket in SECONDS.
  */
  public long getTTL()
    {
    long timenow = new Date().getTime();
    // Integer division truncates toward zero, so the result is 0 during the first second after
    // expiry and negative after that.
    return (mCreateTime + mLifetime - timenow) / 1000L;
    }
  
 /**
  * Create a new ticket.
  *@param uidDn user id DN.
  *@param clientIp client's IP.
  */
  static LDAPTicket create(String uidDn, String clientIp, long lifetime)
    {
    Base64.encode(uidDn);
    LDAPTicket ticket = new LDAPTicket();
    // setTicketValues keeps this stamp because it is neither negative nor later than the clock it
    // reads.
    long timeNow = System.currentTimeMillis();
    ticket.setTicketValues (uidDn, clientIp, timeNow, lifetime);
    return ticket;
    }
  }
