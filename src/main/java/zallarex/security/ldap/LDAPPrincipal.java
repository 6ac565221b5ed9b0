/*
 * Holds an LDAP user's id, that user's DN and a profile table whose one entry, under "prf_member",
 * is the group vector given at construction. getGroups reads that entry back, and changePassword
 * always fails with SecSystemException.
 */
package zallarex.security.ldap;

import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class LDAPPrincipal implements SecSystemPrincipal
  {
  static Category cat = Category.getInstance(LDAPPrincipal.class.getName());
  /**
   * Sets up log4j's basic console configuration at WARN only when the root category has no
   * appenders yet, so an existing logging setup is left as it is.
   */
  static
    {
    Category root = Category.getRoot();    
    if (!root.getAllAppenders().hasMoreElements())
       {
       BasicConfigurator.configure();
       Category.getRoot().setPriority(Priority.WARN);
       }
    }

  private String      uid;
  private String      uidDn;
  private Hashtable   profile;
  
  private LDAPTicket mTicket = null;
 
  LDAPPrincipal(String userId, String userIdDn, Vector groups)
    { 
    uid     = userId;
    uidDn   = userIdDn;
    profile = new Hashtable ();
    
    profile.put("prf_member", groups);
    }

  public String getId()
    { return uid; }
  
  String getUidDn()
    { return uidDn; }
  
  /**
   * getProfile hands out the table itself, so whatever a caller stores under "prf_member" is
   * returned here; the cast fails if that value is not a Vector.
   */
  Vector getGroups()
    { return (Vector)profile.get("prf_member"); }
  
  public Hashtable getProfile()
    { return profile; }
  
 /**
  * Since password is verified by LDAP server, not by id 
  * collection system.  OP not supported.
  *
  *@param oldPwd
  *@param newPwd
  */
  public void changePassword(String oldPwd, String newPwd) 
                             throws SecSystemException
    { 
    throw new SecSystemException("Not supported."); 
    }
  }
