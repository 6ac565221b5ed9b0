package zallarex.security.ldap;

import zallarex.security.secsystem.SecSystemAuthorization;

import java.security.Principal;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * <code>LDAPAuthorization</code> implements the
 * <code>SecSystemAuthorization</code> interface for LDAP.
 */
public class LDAPAuthorization implements SecSystemAuthorization
  {
  static Category cat = Category.getInstance(LDAPAuthorization.class.getName());
  static
    {
    Category root = Category.getRoot();    
    if (!root.getAllAppenders().hasMoreElements())
       {
       BasicConfigurator.configure();
       Category.getRoot().setPriority(Priority.WARN);
       }
    }
  
  private String           mResourceName = null;
  private String           mResourceDn = null;
  private LDAPSession      mSession = null;
  
   /**
   * Creates an LDAP authorization object for a resource.
   * @param resourceId the resource for whom we do authorization.
   * @param sessionObj the LDAP session used to look up privileges.
   */   
  LDAPAuthorization(String resourceId,
                    LDAPSession sessionObj)       
    { 
    mResourceName  = resourceId.trim();
    mSession = sessionObj;
    mResourceDn  = constructResourceDn(mResourceName);
    }
  
 /**
  * Get the resource name as the ID of this object.
  * @return resource name.
  */
  public String getId() 
    { return mResourceName; }
  
  /**
   * Adds a privilege (a permission qualifier) for a principal on this
   * resource.
   * Not supported: calling this API throws a runtime exception.
   */
  public void addPrivilege (Principal principal, String privilege)
    { 
    cat.error("LDAPAuthorization.addPrivilege() called. " +
              "Throwing runtime exception.");
    throw new UnsupportedOperationException();
    }

  /**
   * Checks whether a principal has a certain access privilege.  
   * Downloads the principal's privileges for this resource and checks
   * whether the given privilege keyword is contained in them.
   *@param privilege keyword to check.
   */
  public boolean checkAccess(Principal principal, String privilege)
    { 
    String prnId = principal.getName();
    cat.debug(mResourceName + ".checkAccess(" + prnId + ", " + privilege +")");
    privilege = privilege.trim();
    
    Vector privVector = getPrivileges(principal);
    if (privVector == null || ! privVector.contains (privilege))
      return false;
    return true;
    }
  
  /**
   * Downloads the list of all privileges a principal has for this resource.
   * @return a vector of privilege keyword strings, or null if the lookup
   * failed.
   */
  public Vector getPrivileges(Principal principal)
    { 
    Vector v = null;

    try 
      { v = mSession.getPrivileges(principal, mResourceName); }
    catch (Exception exc)
      { }
    return v;
    }
  
  /**
   * Given a resource name, transforms it into the equivalent resource DN
   * to be added to the resource's own DN.
   */
  private static String constructResourceDn(String resourceName)
    {
    String str = LDAPSession.RESOURCES_DN;
    int indexPrev = 0;
    int index = 1;
    char delimiter = '.';
    do
      {
      index = resourceName.indexOf(delimiter, indexPrev);
      if (index < 0)
        {
        str = ("resourceid=" + resourceName.substring(indexPrev) +
               "," + str);
        break;
        }
      else
        {
        str = ("resourceid=" + resourceName.substring(indexPrev, index) +
               "," + str);
        indexPrev = index+1;
        }
      }
    while (true);
    return str;
    }
  } // end class LDAPAuthorization
