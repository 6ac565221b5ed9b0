package zallarex.security.weblogic61;

import zallarex.security.exception.NotFoundException;
import zallarex.security.exception.NotLoggedInException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcRuntimeException;
import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsvc.SecAcl;
import zallarex.security.secsvc.SecGroup;
import zallarex.security.secsvc.SecUser;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;
import zallarex.security.secsvc.WeblogicAclPermission;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.util.Config;
import zallarex.security.util.Logger;
import zallarex.security.util.ProfileFetcher;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

import weblogic.security.acl.AbstractListableRealm;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.CachingRealm;
import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.RefreshableRealm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.security.acl.UserInfo;

/* This is the basic managable realm implementation 
*/
public class BasicRealmImpl extends AbstractListableRealm 
  implements RefreshableRealm
 {

	static Category cat =  Category.getInstance(BasicRealmImpl.class.getName());

	
	// Class variables
	private static String mName = "OpenFXRealm";	
	private static String mSecSvcName = "Standalone";
	
	private final static String GROUP_PREFIX = "GROUP_DEFINITION.";

	// Variables
	private Object mDelegator;
	private Object mOwnerCred;
	private SecurityService mProvider;
	private static BasicRealmImpl _instance = null;
	protected Principal mAclOwner;
	
	private final static String DEFAULT_REFRESH_INTERVAL = "60";
	private final static String REFRESH_INTERVAL_PROP = "refresh_interval";
	private static Config config = null;
	private static long refreshInterval = 60;
		
	private static boolean fallbackRealmBugExists = false;
	private static boolean customRealmProtectsWeblogicResources = false;
	private static boolean isAresServer = false;
	
	// Vector to hold the groups built from the profile server.
	// It is rebuilt after refresh() clears it.
	protected Vector groupV = null;
	protected static Hashtable currentAclList;
	protected static Hashtable currentUserList;
	protected static Hashtable currentPermList;

	// Hashtables to hold the group and user entities associated with each
	// profile fetch. These will be used to determine if a name is a
	// group or a user.
	protected static Hashtable profileGroups;
	protected static Hashtable profileUsers;

	/**
	 * A new String object, not the interned literal, so no other code can hold this monitor by
	 * locking an equal literal. It guards groupV, profileGroups and profileUsers.
	 */
	private String refreshLock = new String("refreshLock");


	static 
	{
		// Console logging is set up only when the root category has no appender, so an existing
		// log4j configuration takes precedence.
		if (!cat.getRoot().getAllAppenders().hasMoreElements())
		{
			String logPattern = (String)System.getProperties().get ("LogPattern");
			if (logPattern == null || logPattern.length() <= 0)
				logPattern = "%d{ISO8601} - [%t] %-5p %c{2}  -- %m%n";
			// No appender configured yet: log to the console
			PatternLayout layout = new PatternLayout(logPattern);

			ConsoleAppender consoleAppender = new ConsoleAppender(layout );
			BasicConfigurator.configure(consoleAppender);

			// An unset or unrecognised LogLevel leaves the level at WARN.
			Priority priority = Priority.WARN;
			String logLevel = (String)System.getProperties().get ("LogLevel");
			if (logLevel != null)
			{
				if (logLevel.equals("DEBUG"))
					priority = Priority.DEBUG;
				else if (logLevel.equals("INFO"))
					priority = Priority.INFO;
				else if (logLevel.equals("WARN"))
					priority = Priority.WARN;
				else if (logLevel.equals("ERROR"))
					priority = Priority.ERROR;
				else if (logLevel.equals("FATAL"))
					priority = Priority.FATAL;
			}
			Category.getRoot().setPriority(priority);
		}

        // Read the refresh_interval property (in minutes) used by the refresh thread.
        try {
            config = new zallarex.security.util.Config();
            String refreshIntervalStr =  config.getString(REFRESH_INTERVAL_PROP);
            if (refreshIntervalStr != null)
                refreshInterval = Integer.parseInt(refreshIntervalStr);
            else
            {
                cat.warn("refresh_interval property is not set. Going to use the default value.");
                refreshInterval = Integer.parseInt(DEFAULT_REFRESH_INTERVAL);
            }
        }

        catch (Exception exc)
        {
            cat.error(REFRESH_INTERVAL_PROP, exc);
            cat.warn("Got Exception while getting a value for refresh_interval property. Going to use the default value.");
            refreshInterval = Integer.parseInt(DEFAULT_REFRESH_INTERVAL);
        }
		
        cat.info("Going to refresh the ListableRealm every "+refreshInterval + " minutes.");
		// Minutes become milliseconds for Thread.sleep, so the default of 60 gives 60*60*1000 =
		// 3,600,000 ms. A missing, non-numeric or unreadable value already fell back to 60 above.
		refreshInterval = refreshInterval*60*1000;

		
		try 
		{
        	config = new zallarex.security.util.Config();
        	String prop = config.getString("fallbackRealmBugExists");
        	// Boolean.valueOf gives false for null and for anything but "true" in any case. If a
        	// read throws, flags not yet read stay false.
        	fallbackRealmBugExists = Boolean.valueOf(prop).booleanValue();
		
        	prop = config.getString("customRealmProtectsWeblogicResources");
        	customRealmProtectsWeblogicResources = Boolean.valueOf(prop).booleanValue();

		    prop = config.getString("isAresServer");
		    isAresServer = Boolean.valueOf(prop).booleanValue();
		
		} 
		catch (Exception exc) 
		{
        	cat.warn("Exception while reading fallbackRealmBugExists or customRealmProtectsWeblogicResources values.\n", exc);
		}
	
		cat.info("fallbackRealmBugExists = "+fallbackRealmBugExists);
		cat.info("customRealmProtectsWeblogicResources = "+customRealmProtectsWeblogicResources);
		cat.info("isAresServer = "+isAresServer);
		
		// Initialize hash tables
		currentAclList = new Hashtable(1009);
		currentUserList = new Hashtable(2111);
		currentPermList = new Hashtable(31);
		profileGroups = new Hashtable();
		profileUsers = new Hashtable();
	}
	// Constructors	
	
	public BasicRealmImpl() 
	{
		this("DTIRealm");	
		// getInstance returns the most recently constructed realm, and null before any
		// construction.
		_instance = this;
	}

	public BasicRealmImpl(String name) 
	{
		super(name);
		prvConstructor();
		mName = name;
		_instance = this;
	}

	public static BasicRealmImpl getInstance()
	{
		return _instance; 
	}

	// Get our security service instance, it is a singleton	

	public SecurityService getSecurityService() throws SecurityServiceException
	{
		return SecurityServiceFactory.getSecurityService(mSecSvcName);
	}
	
	
	/**
	 * Starts the realm's non-daemon refresh thread, which loops forever; each constructor runs it once.
	 */
	private void prvConstructor() 
	{
		// Need to set the log level, we are out of bea boundary
		Logger.setLogLevel(Logger.LOG_ALL);
		
        // Start a thread that will refresh the cached ListableRealm every refreshInterval,
        // so that the realm does not keep a stale set of users and groups after
        // changes are made to the security store.
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                while (true)
                {
                	// The try catch block is inside the loop
                	// so that we dont exit from the run method on 
                	// InterruptedException or any other exceptions.
                    try
                    {
                        // The loop sleeps before refreshing, so the first refresh comes one full
                        // interval after construction.
                        Thread.sleep(refreshInterval);                        
                        cat.info("Refreshing the Listable Realm");
                        refresh();
                    }
                    catch (Exception exc)
                    {
                    	// Ignored, keep the refresh thread running
                    }
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
	}

	// BasicRealm interface
	
	public Object getDelegator() 
	{
		cat.debug("Entering getDelegator()");
		return mDelegator;
	}

	public void setDelegator(Object delegator) 
	{
		cat.debug("setDelegator("+ delegator.toString() +")");
		mDelegator = delegator;	
	}

	public void init(String name, Object ownerCredential) throws NotOwnerException
	{
		cat.debug("Realm " + name + " init by " + ownerCredential.toString());

		// The first credential passed becomes the owner, and later init calls must pass an equal
		// one. The owner is recorded before login, so it stays set even when login fails.
		if (mOwnerCred != null && !mOwnerCred.equals(ownerCredential))
		{
			throw new NotOwnerException();
		}

		mOwnerCred = ownerCredential;	
		// Login to security service
		try {
			// The login method returns the security service,
			// which is kept in the class var
			mProvider = login();			
		}
		catch (SecurityServiceException sse)
		{
			throw new SecSvcRuntimeException(new SecSvcException(sse));
		}
	}
	
	/**
	 * Logs in as the identity in ofx.security.realm.identity, or OpenFXRealm when unset, with a
	 * null password.
	 */
	private SecurityService login() throws SecurityServiceException
	{		
		cat.debug("SecurityService.login() called");
		 
		String propName = "ofx.security.realm.identity";
		
		String userId = System.getProperty(propName);
		if (userId == null)
			userId = "OpenFXRealm"; // The default user identity
			
		SecurityService provider = SecurityServiceFactory.getSecurityService(mSecSvcName);
		
		cat.debug("User id in BasicRealmImpl:"+userId);
		
		provider.login(userId,null);
		return provider;
	}
	
	public void load(String name, Object ownerCredential) throws ClassNotFoundException, IOException, NotOwnerException
	{
		cat.debug("Realm " + name + " load by " + ownerCredential.toString());

		// init must have run first; mOwnerCred is null until then.
		if (!mOwnerCred.equals(ownerCredential))
		{
			throw new NotOwnerException();
		}
		
		// On Ares servers, load builds the group cache and the profile name tables up front.
		if(isAresServer)
		{
			getGroupsFromProfilesHelper();
		}

		cat.debug("leaving load");
	}

	public void save(String name) throws IOException
	{
		cat.debug("Realm " + name + " save");

		// do Nothing
	}

	public Principal getAclOwner(Object credential)
	{
		cat.debug("getAclOwner");
		// The owner principal is looked up once and kept, even when the caller's credential does
		// not match. A failed lookup returns null and is retried on the next call.
		if (mAclOwner == null )
		{
			try {
				mAclOwner = mProvider.getUser("nobody");
			}
			catch (SecurityServiceException sE)
			{
				cat.debug("Returning null from get AclOwner:Realm:"+sE.getMessage());			
				return null;
			}
		}
		
		if (!credential.equals(mOwnerCred))
		{
			cat.debug("Returning null from get AclOwner:Realm:cred not equal");			
			// We have no permission
			return null;
		}
		cat.debug("Returning AclOwner");			

		return mAclOwner;
	}

	
	public String getName()
	{
		cat.debug("getName");
		return mName;
	}
	
	public User getUser(String name) 
	{
		cat.debug("getUser(" + name + ")");
		
		// The checks run in this order: WebLogic's own names, profile group names, groups cached
		// by the server realm, then the provider.
		if (name == null || name.length() < 1)
			return null;    
   
    	// WebLogic's own users are left to the default realm unless
    	// the custom realm protects WebLogic resources.
    	if(isWeblogicUser(name) && !customRealmProtectsWeblogicResources)
    	{  
		  return null;
    	}
    	
    	// A name the profile server lists as a group is not a user
		if(isAresServer)
		{
			synchronized (refreshLock)
			{
			    if (profileGroups.containsKey(name))
			        return null;
			}
		}
		
      	WLUser wlUser = null;
      	BasicRealm realm =  Security.getRealm();
      	// A name already cached as one of this realm's groups is returned as that group object,
      	// not looked up as a user.
      	if (realm != null && realm instanceof CachingRealm) {
			  Group grp = ((CachingRealm)realm).lookupGroup(name);
			  if (grp != null && grp instanceof WLGroup) {
				  	return (WLGroup)grp;
			  }	  
		  }
		  
		  SecUser user;
		try {
			  user = mProvider.getUser(name);
			
			// Only names the provider resolved are recorded; refresh() clears them.
			if (!currentUserList.containsKey(name))
			    currentUserList.put(name, name);
		
		} catch (NotFoundException nEx) {
			cat.debug("Returning null from getUser:"+nEx.getMessage());
			return null;
		} catch (SecurityServiceException sse) {
			sse.printStackTrace();
			throw new SecSvcRuntimeException(new SecSvcException(sse));
		}
		wlUser = new WLUser(user);
		cat.debug("Leaving getUser("+name+"):"+wlUser.getName());
		return wlUser;
	}
	
	
	public User getUser(UserInfo userInfo)
	{
		cat.debug("getUser(userinfo: "+userInfo.getName()+")");
		
		if (!(userInfo instanceof DefaultUserInfoImpl))
		{
			cat.debug("UserInfo is of invalid type");
			throw new SecSvcRuntimeException(new SecSvcException("Invalid credential format"));		
		}
		
		DefaultUserInfoImpl ui = (DefaultUserInfoImpl)userInfo;       

        String name = ui.getName();
        // An empty name authenticates as guest with password guest.
        if (name == null || name.length() < 1)
        {
			// No name given: authenticate as guest
			return getUser(Security.getUserInfo("guest","guest"));
		}
        
        // Now we authenticate the user with the given password
        
        WLUser wlUser = null;
        
        BasicRealm realm =  Security.getRealm();

        // We call getUser on the realm here to get any logic of that call,
        // like the group/user caching functionality.
        User realmUser = realm.getUser(name);
        if (realmUser == null) 
        {
		  	cat.debug("\tUser " + name + " invalid. Authentication failed");
		  	return null;
		  }
		  
      	// Users resolved by another realm are not authenticated here.
      	if (!(realmUser instanceof WLUser))
      	        return null;
	
		wlUser = (WLUser)realmUser;
		
		if (wlUser == null) 
		{
		  	cat.debug("\tUser " + name + " invalid. Authentication failed");
		  	return null;
		}

        try 
        {
        	// The user instantiated by realm.getUser above is the one we authenticate.
        	SecUser user = wlUser.getUser();
            
        	Object credential = ui.getPassword(); 
        	try
        	{   
        		// The password is tried as a ticket first. When it is not one, the raw password
        		// object is used.
        		credential = SecurityServiceFactory.createSecSystemCredential(ui.getPassword());
        	}
        	catch (SecSystemException exc)
        	{
        		// The credential isnt a ticket, ok, fine!
        		cat.debug("Credential provided is not a ticket:\n" + exc.toString());
        	}
        	user.authenticateProxy(credential); 
        	// The authentication failure is reported through the authentication results
        	try
        	{
        	    // Authentication failure shows up only here, not from authenticateProxy. With
        	    // explicit authentication the results stay set and null is returned. Otherwise
        	    // they are cleared and the failure is rethrown.
        	    SecurityServiceFactory.checkAuthenticationResults();
       		}
       		catch (SecSvcException exc)
       		{
       			wlUser = null;
       			if (!SecurityServiceFactory.isExplicitAuthentication())
        		{
        			// Cleared so as not to pollute further
        			SecurityServiceFactory.clearAuthenticationResults();
        			// Convert to realm exception
        			throw new SecSvcRuntimeException(exc);
        		}
        	}
        } 
        catch (SecurityServiceException sse) 
        {
        	sse.printStackTrace();
            throw new SecSvcRuntimeException(new SecSvcException(sse));            
        }
                
		cat.debug("Leaving getUser(userinfo: "+userInfo.getName()+")");

		return wlUser;
	}

	public Group getGroup(String name) 
	{       
		cat.debug("getGroup(" + name + ")");
		
		SecGroup group = null;
		
	    // If the group name is everyone or guest, then return null. 
	    // Note: the security service may return the ed/everyone group
	    // corresponding to everyone or guest due to the designation 
	    // to display name mapping. 
	    // This will cause the weblogic security subsystem to have problems, 
	    // especially if the group is added to any acl
		if(name.equals("everyone") || name.equals("guest"))
		{
		    return null;
		}

		// A name the profile server lists as a user is not a group
		if(isAresServer)
		{
			synchronized (refreshLock)
			{
			    if (profileUsers.containsKey(name))
			        return null;
			}
		}

		// The cached groups are scanned in order. The first call after a refresh rebuilds the
		// cache while holding the lock, so other group lookups wait for the profile fetch.
		synchronized (refreshLock)
		{
			// All group objects are taken from the cache.
			
		    // Get the Enumeration of groups that have been cached, if no cached
		    // groups are returned, then query the profile server.
		    Enumeration grpList = getGroupsFromProfiles();
			Group grp = null;
			
		    while(grpList.hasMoreElements())
		    {
		    	grp = (Group)grpList.nextElement();
		    		
			    if(grp.getName().equals(name))
			    {
			    	return grp;
			    }
		    } 
			
		    return null;       
		}
		
		
	}

	
	// This internal method allows us to get the group from the provider.
	private Group getGroupFromProvider(String name)
	{
		cat.debug("Entering getGroupFromProvider("+name+")");
		
	    // Remove any users that have been cached in the weblogic realm associated
	    // with the same name (indicative of user vs group permission).
	    BasicRealm realm =  Security.getRealm();
	    if (realm != null && realm instanceof CachingRealm)
	    {
		  	User usr = ((CachingRealm)realm).lookupUser(name);
		  	if(usr != null)
		  	{
		  	    cat.info("getGroupFromProvider("+name+") is deleting the user" +
		  	    			" object created previously !!!");
		  	    
		  	    try
		  	    {
	  	         ((CachingRealm)realm).deleteUser(usr);
		  	    }
		  	    catch (Throwable thr)
		  	    {
					// Ignore it
		  	        cat.info("Ignoring the exception while deleting user "+name,thr);
		  	    }
		  	}
		  }

		SecGroup group = null;
		WLGroup wlGrp = null;
		
		try {
			group = mProvider.getGroup(name);
			if(group == null)
			{
				return null;
			}
			
			wlGrp = new WLGroup(group);
		} catch (NotFoundException nE) {
			// Group not found
			return null;
		} catch (SecurityServiceException sse) {
			throw new SecSvcRuntimeException(new SecSvcException(sse));            
		}

		cat.debug("Leaving getGroupFromProvider("+name+")");
		return wlGrp;
	}

	// The names of the acls that were fetched are recorded in currentAclList.
	
	public Acl getAcl(String name) 
	{
		// A current user must be set.
		String userName = Security.getCurrentUser().toString();
		
		cat.debug("getAcl(" + name + ") by user: " + userName);
		
		// WebLogic's own resources are left to the default realm unless
		// the custom realm protects them
		if (isWeblogicResource(name) && !customRealmProtectsWeblogicResources) 
		{
			  // The two props in tandem allow us to avoid security exceptions
			  // for the system user
			  if (fallbackRealmBugExists && "system".equals(userName))
			  {
			  	return new PseudoAcl(name);
			  }
			  else
			  {
			  return null;
			  }
		}
	
		SecAcl acl = null;
		
		try {
	  		  	
			  acl = mProvider.getAcl(name);
			  if (!currentAclList.containsKey(name))
			      currentAclList.put(name, name);
			  
			  cat.debug("We got an acl from provider:"+acl.getName());

		} catch (NotLoggedInException nlE) {
			cat.debug("We got a not logged in from provider");
			return null;
		} catch (NotFoundException nE) {
			cat.debug("We got a null from provider");
			return null;
		} catch (SecurityServiceException sse) {
			cat.debug("Provider did not get the permission");
				sse.printStackTrace();
			  	throw new SecSvcRuntimeException(new SecSvcException(sse));            
		}
		
		// We got an acl
		return acl;
	}

	/**
	 * The separator is ignored.
	 */
	public Acl getAcl(String name, char separator) 
	{	
		return getAcl(name);
	}

	public Permission getPermission(String name)
	{
		cat.debug("getPermission("+name+")");
		
		cat.debug("getPermission("+name+")");
		cat.debug("mOwnerCred:"+mOwnerCred.toString());
		
		// Only the name is recorded. Each call returns a new permission object.
		if (!currentPermList.containsKey(name))
		    currentPermList.put(name, name);
		
		return new WeblogicAclPermission(name);
 	}
	
	// Clears the cached groups and the recorded acl, user and permission names.
	// Called by the refresh thread every refreshInterval.
	
	public void refresh()  
	{
	    // Only groupV needs refreshLock. The name tables are Hashtables, whose clear synchronizes
	    // on its own.
	    synchronized (refreshLock)
	    {          
	        groupV = null;
	    }
	    
	    currentAclList.clear();	    
	    currentUserList.clear();
	    currentPermList.clear();
	}

    // Method to get all the Groups from the Profile server and build a Vector
    // of Users associated with the groups.  When done, this Vector will then
    // be used to iterate over and create Group objects that are then returned
    // to the caller.
    protected Enumeration getGroupsFromProfiles()
    {
        synchronized (refreshLock)
        {
	        if(groupV == null)
        {
	            getGroupsFromProfilesHelper();
	        }

			// groupV is non-null here because the helper assigns it before anything can throw.
			return groupV.elements();
	    }
    }

    private void getGroupsFromProfilesHelper()
    {
        // groupV gets an empty Vector before the fetch. A nested getGroup call made on this thread
        // through realm.getGroup below then scans this partial vector instead of starting another
        // fetch. If the fetch throws, the cache stays empty or partial until the next refresh.
        groupV = new Vector();
        
		BasicRealm realm = Security.getRealm();
		try 
		{
	    	HashMap grpMap = ProfileFetcher.fetch();
	    
			Set entrySet = grpMap.entrySet();

			// Record the groups and users that are in the profile, so that
			// getUser and getGroup can tell a group name from a user name
			if(isAresServer)
			{
				profileGroups.clear();
				profileUsers.clear();
				
				Iterator iter = entrySet.iterator();
					
				while(iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String grpName = (String)entry.getKey();
											
						// add group name to the hash
					profileGroups.put(grpName, grpName);
						
					Vector userV = (Vector)entry.getValue();
						
					for (int i = 0; i < userV.size(); i++)
					{          
						String userId = (String) userV.elementAt (i);
							
							// add the user id to the hash table
						profileUsers.put(userId, userId);
					}
				}
			}
	
	    	entrySet = grpMap.entrySet();
					
	    	Iterator iter = entrySet.iterator(); 
	    	while(iter.hasNext())
	    	{
			  	Map.Entry entry = (Map.Entry) iter.next();
			  	 
			  	String grpName = (String)entry.getKey(); 
			  	Vector userV = (Vector)entry.getValue();
	       
			  	cat.debug(">>>\tGroup name: "+grpName);
			  
					// Use this realm's getGroup if the realm is null.
					Group grp = null;
					// The server realm resolves the group first, then the provider. Names that
					// resolve to nothing are left out of the cache.
					if(realm != null)
					    grp = realm.getGroup(grpName);						    
					else
					    grp = getGroup(grpName);
						  
			  	if (grp == null)
			  	{
						   grp = getGroupFromProvider(grpName);
			  	}
			    
			  	if (grp == null)
				continue;
			  
			  	for (int i = 0; i < userV.size(); i++)
			  	{          
			    	String userId = (String) userV.elementAt (i);
			
			    	cat.debug("\t>>>\tuser: "+userId);
					
			    	// Use this realm's getUser if the realm is null.
					User realmUser = null;
					if(realm != null)
					{												
			    	    	realmUser = realm.getUser(userId);
					}
					else
					    realmUser = getUser(userId);
								    
			    	// Users that do not resolve, or resolve to another realm's type, are skipped
			    	// rather than added.
			    	if ( realmUser == null )
						{
		      		cat.info("\tUser " + userId + " invalid. ");
		      		continue;
			    	}
					
			    	// Only users of this realm are added to the group
			    	if (!(realmUser instanceof WLUser))
			      	    continue;			    			    	
			    
			    	Principal principal = realmUser;

			    	if (principal != null)
			    	{
			            // addMember returns false when the principal is already a member.
			            if (grp.addMember(principal))
			            {
			                cat.debug ("Added user: " + userId + " to group " +
			            			grp.getName());
			            }
			      }
			      else
			      {
		        		cat.info("The user "+userId+" exists in ProfileServer " +
		        					" but not in Security Store !!!");
		            }
			  	}

			  	groupV.addElement(grp);
	    	}
		}
		catch (Throwable thr)
		{
			cat.error("getGroupsFromProfiles() encountered exception.");
			cat.error ("\n\n", thr);
		}
    	
    }

	// Tells whether the name is one of WebLogic's own users
	private boolean isWeblogicUser(String name) {
		// OpenFXRealm is also the default login identity, so the realm's own account counts as a
		// WebLogic user.
		if ("nobody".equals(name) || "system".equals(name) ||
				"guest".equals(name) || "everyone".equals(name) ||
				(name != null && name.startsWith("server_")) || "OpenFXRealm".equals(name))				
					return true;
		return false;
	}

	private boolean isWeblogicResource(String name) {
		// name must not be null. The prefixes are matched case-sensitively.
		if (name.startsWith("weblogic") || 
		    name.startsWith("managedObject") ||
	   	    name.startsWith("server_") ||
		    name.startsWith("ZallaRexOpen"))  
			return true;
		return false;
	}
}
