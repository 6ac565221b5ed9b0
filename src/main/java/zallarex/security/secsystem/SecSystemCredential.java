package zallarex.security.secsystem;

/**
 * This interface provides some methods that all credentials should support.
 * This is not an exhaustive list as many other methods may be exported by 
 * a particular implementation.
 */
public interface SecSystemCredential 
{
    /**
    * Displays the ticket as a string
    */
    public String toString();
   /**
    * Boolean call to check if the ticket provided has expired or not.
    * A ticket that has expired can still be used to get a new ticket
    * by invoking the Security Service's System's authenticate method.
    * @return <code>true</code>  if the credential has expired
    *         <code>false</code> if the credential has not expired.
    */
   public boolean hasExpired();

   /**
    *  This method returns true if the toString() method fully describes
    *  the credential, i.e. it can be persisted by turning the ticket into
    *  a string and can be retrieved by going backwards i.e. turning a string
    *  into a ticket. 
    * @return <code>true</code>  if the credential fully describes itself
    *         <code>false</code> otherwise.
    */
   public boolean isValid();  

   /**
    * The identification of the user (the principal that corresponds
    * to the ticket.  This method is intended for developers who need
    * to get the user name associated with a particular credential.
    * Most of the time, the applications will perform an authenticate( .. ) 
    * call to get the SecUser credential and then determine the SecUser object.
    * @return The identification of the user (the principal that 
    *         corresponds to the ticket.
    */
   public String getUserId();
    /**
     * Time-to-live of the ticket. This interface fixes neither its unit nor how it relates to
     * hasExpired(), so callers should take both from the implementation in use.
     */
    public long getTTL();
}
