package zallarex.security.secsvc;

/**
 * Permission identified by its name, for EJB method role based
 * permission checking.
 */
public class WeblogicAclPermission extends SecPermission{
   /**
    * Constructor that takes in a permission name.
    * <p>
    * Constructor WeblogicAclPermission 
    * @param permissionName - Permission Name.
    */
   public WeblogicAclPermission (String permissionName){
      super(permissionName);
   };
   /**
    * Constructor WeblogicAclPermission 
    * Ignore the aclClassName.
    */
   public WeblogicAclPermission(String aclClassName, String permissionName){
      // aclClassName is discarded, so both constructors give the same permission for the same
      // permissionName.
      super(permissionName);
   };
};
