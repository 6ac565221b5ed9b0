package zallarex.security.util;

import zallarex.cache.GFICacheException;
import zallarex.cache.GFICacheManager;
import zallarex.entities.GFIAresUserProfileEntity;
import zallarex.entities.GFIEntityList;
import zallarex.entities.GFITraderIdsEntity;
import zallarex.entities.GFIUserGroupEntity;
import zallarex.orbixweb.profileservice.RequestProfilePackage.ProfileNotFoundException;
import zallarex.services.GFIProfileEntityWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Fetches user profiles through the profile wrapper and
 * maps each group mnemonic to the logins of its members.
 */

public class ProfileFetcher
{

   //static instance variables
   static Category cat = Category.getInstance(ProfileFetcher.class.getName());

   /**
    * log4j is configured only when the root has no appenders, so an existing setup is left alone.
    * The fallback sends everything from DEBUG up to the console.
    */
   static
   {
      // look to see if appenders exist
      Enumeration appenders = Category.getRoot().getAllAppenders();
      if (!appenders.hasMoreElements())
      {
        // setup a default logger
         BasicConfigurator.configure();
         cat.getRoot().setPriority(Priority.DEBUG);
      }
   }
 
   private static GFIProfileEntityWrapper          wrapper = null;

   private static GFICacheManager                  cacheMgr = null;

   private static Config                           config   = null;

   /*
    * Prefix of the properties passed on to the profile wrapper.
    */
   private static final String PROFILES_PROP_PREFIX        = "PROFILE.";

   /*
    * When true, fetch() reads all profiles with getAresProfileByLogin("*",false)
    * instead of getAresProfileByLogin("*",true); it is set after the first fetch.
    */
   private static boolean useProfileLocalCache             = false;

   /*
    * This is the flag to indicate whether init() (the setup of Profiles Wrapper Cache), 
    * was already done or not 
    */
   private static boolean initialized                      = false;
   
   /**
    * Read once at class load. If the property is absent the flag is on; any value other than a
    * case-insensitive "true" turns it off.
    */
   private static final boolean profilesFetchPrimaryGroupOnly = 
      new Boolean(System.getProperty("PROFILES_FETCH_PRIMARY_GROUP_ONLY",
                                     "True")).booleanValue(); 

   /**
    * this flag is set to true when the server is used in ARES mode
    */
   private static boolean isAresServer = false;  

   /**
    * Comma-separated list of group mnemonics, e.g. "A,B".
    */
   private static String profileGroups = null; // ARES group mnemonic
   
   private static final String DELIM = ","; // delimeter for parsing profile group names
  
   /*
    * Sets up the profile wrapper and its cache from the configuration.
    */
   static private void init()
   {
      // Any failure is logged and leaves initialized false, so the next fetch runs init again.
      try
      {
         cat.debug("In init()");        
         
         //Contains all of the profileIds
         String[]     propNames     = null;
         
         // Load the configuration
         config = new Config();

         // Names come back without the prefix, so it is added back below. For example "PROFILE.x"
         // becomes "x" here and "PROFILE.x" again in prop.
         propNames = config.getPropertyNames(PROFILES_PROP_PREFIX);
         
         String val = null;
    
         //only include the attributes that are in the propNames array
         // that we retrieved from the config file.  Also check that they
         // contain values
         Properties prop = new Properties();
         
         for (int i=0; i<propNames.length; i++)
         {
            val  = null;

            val  = config.getString(PROFILES_PROP_PREFIX + propNames[i]);

            if (val != null)
            {
              prop.setProperty(PROFILES_PROP_PREFIX + propNames[i],val);
            }
            
         }

	 // find if this server is used in ARES mode
	 String str = config.getString("isAresServer");
	 // A missing isAresServer property gives false.
	 isAresServer = new Boolean (str).booleanValue();
	 try
	 {
		if (isAresServer) {
			profileGroups = config.getString("profileGroups");
		}
	 }
	 catch(Exception ex)
	 {
		cat.error("Profile Groups do not exist in the properties file:\n" +
                ex.toString() + "\n\n", ex);
	 }

         //For Logging purposes
         StringWriter strWriter = new StringWriter();
         PrintWriter  prtWriter = new PrintWriter(strWriter);
         
         prop.list(prtWriter);
         
         cat.info("Using the following properties for ProfileWrapper");
         cat.info(strWriter.toString());
         
         // Initialize the GFIProfileEntityWrapper with the properties
         // and a new cache manager
         
         wrapper  = GFIProfileEntityWrapper.getProfileWrapper();
         cacheMgr = new GFICacheManager();
              
         // The wrapper receives only the PROFILE. properties, with their prefix kept.
         wrapper.initialize(prop, cacheMgr);

         // Set last, so that any earlier failure leaves it false.
         initialized = true;
         
      }
      catch(GFICacheException exc)
      {
         cat.error("Got GFICacheException:\n" +
                   exc.toString() + "\n\n", exc);
      }
      catch(Throwable thr)
      {
         cat.error("Got Throwable:\n" +
                   thr.toString() + "\n\n", thr);
      }
   }
     
   /*
    * Returns a HashMap of Vectors: each group mnemonic is mapped to the
    * soeLogins of the users belonging to that group.
    */
   public static HashMap fetch()
   {
      
      //This will be the HashMap that will contain all groups, 
      //and the users contained in them
      HashMap grpMap       = new HashMap();

      try
      {

         cat.debug("In fetch()");

         //need to initialize profileFetcher, if we haven't already
         if (initialized == false)
         {
            init();
         }

         GFIAresUserProfileEntity[] profList = null;

		 // In ARES mode with groups configured, profiles are read fresh for each listed group.
		 // StringTokenizer skips empty tokens, so "A,,B" gives two groups. A profile in several
		 // groups appears more than once; logins are de-duplicated below.
		 if (isAresServer && profileGroups != null)
		 {
			 GFIAresUserProfileEntity[] profListByGroup = null;
			 ArrayList al = new ArrayList();
			 String groupMnemonic = null;
			 StringTokenizer st = new StringTokenizer(profileGroups, DELIM);
			 while (st.hasMoreTokens())
			 {
				groupMnemonic = st.nextToken();
				profListByGroup = wrapper.getAresProfileByMnemonic(groupMnemonic,true);
				for (int i=0; i<profListByGroup.length; i++)
				{	             
					al.add(profListByGroup[i]);
				}
			 cat.info("************** getAresProfileByMnemonic done for " + groupMnemonic);
			 }
			 profList = new GFIAresUserProfileEntity[0];
			 // toArray with a zero-length typed array returns a new array of the right type and
			 // size.
			 profList = (GFIAresUserProfileEntity[])al.toArray(profList);
			 al = null;
			 profListByGroup = null;			 
		 }
		 else
		 {
			 // The first call reads through with true and later calls use the wrapper's local
			 // copy. The flag is set only if the first call returns without throwing.
			 if (useProfileLocalCache)
			 {
				//Use the locally cached profiles
				profList = wrapper.getAresProfileByLogin("*",false);
			 }
			 else
			 {
				profList = wrapper.getAresProfileByLogin("*",true);
              
				//The next pass uses the locally cached profiles
				useProfileLocalCache = true;
			}
		 cat.info("************ getAresProfileByLogin(*)");
		 }

         //If there are no profiles that this gets, just return the empty map
         if (profList == null || profList.length < 1)
         {
            cat.info("No Profiles found");
            return grpMap;
         }

         GFIEntityList       idList = null;
         GFITraderIdsEntity  traderId = null;
         
         String              soeLogin = null;
         String              traderNum = null;//for primary ids
         GFIAresUserProfileEntity primaryProfileData = null;
         
         /*
          * build up a Hashtable of traderIds and TraderNum
          */
         Hashtable traderIdsT = new Hashtable();

         //Loop through the list of profiles that we found
         for (int i=0; i<profList.length; i++)
         {
            //Get their list of soeLogins
            idList = profList[i].getTraderIdsList();

            if (idList == null)
            {
               cat.error("The GFIAresUserProfile entity with entityId =  " +
                         profList[i].getentity_id() +
                         " does not have a soeLogin");
            }
            else
            {

               soeLogin = null;
               traderNum = null;

               //for a given profile, loop through all of the soeLogins.
               //In order to find the group, use only one soeLogin and
               //use the traderNum.
               
               //Figure out the groups of the valid user
               for (Iterator iter = idList.iterator();iter.hasNext();)
               {
                  traderId = (GFITraderIdsEntity)iter.next();

                  soeLogin   = traderId.getSOELogin();
                  traderNum  = traderId.getTraderNum();

                    cat.debug("******** FOUND soeLogin/traderNum " + soeLogin + "/" + traderNum);
                      
                  //keep only the first traderNum found for each soeLogin
                  if (!traderIdsT.containsKey(soeLogin))
                     traderIdsT.put(soeLogin, traderNum);
              }
            }//end else
         }
         // Hashtable iteration order is unspecified, so the order of logins within each Vector is
         // not fixed.
         Set    entrySet   = traderIdsT.entrySet();
         Iterator i = entrySet.iterator();
         while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            soeLogin  = (String)entry.getKey();
            traderNum = (String)entry.getValue();

            GFIEntityList      grpList  = null;
                  
            // A failure here is logged for this login only. The login keeps whatever groups were
            // gathered before the failure, possibly none.
            try
              {
                if (profilesFetchPrimaryGroupOnly)
                {
                  // The primary group list comes from the traderNum kept for this login.
                  primaryProfileData = wrapper.getTraderProfileData(traderNum);
                  grpList = primaryProfileData.getUserGroupList();
                }
                else
                {
                  // A copy of the first non-null group list among the login's profiles becomes
                  // grpList; the groups of the later profiles are merged into it, so the cached
                  // profiles keep their own lists.
                  GFIAresUserProfileEntity[] profiles = wrapper.getAresProfileByLogin(soeLogin);
                  for (int x=0; x<profiles.length; x++)
                  {
                     GFIEntityList tempList = profiles[x].getUserGroupList();
                     if (tempList != null)
                     {
                        if (grpList == null)
                        {
                           grpList = new GFIEntityList();
                           grpList.addAll(tempList);
                        }
                        else
                        {
                           for (Iterator g = tempList.iterator(); g.hasNext();)
                           {
                              GFIUserGroupEntity grp = (GFIUserGroupEntity)g.next();
                              if (!GFIEntityList.hasMatchingId(grpList, grp))
                              {
                                 grpList.add(grp);
                              }
                           }
                        }
                     }
                  }
                }

              }
               catch(GFICacheException exc)
              {
                cat.error("Got GFICacheException:\n" +
                          exc.toString() + "\n\n", exc);
              }
              catch(ProfileNotFoundException exc)
              {
                 cat.error("Got ProfileNotFoundException:\n" +
                          exc.toString() + "\n\n", exc);

              }
              catch(Throwable thr)
              {
                cat.error("Got Throwable:\n" +
                          thr.toString() + "\n\n", thr);
              }
              //Loop through all of the groups
              if (grpList != null)
              {
                  GFIUserGroupEntity grpEntity = null;
                  String             mnemonic = null;

                    
                  for (Iterator iter = grpList.iterator();iter.hasNext();)
                  {
                     grpEntity = (GFIUserGroupEntity)iter.next();

                     mnemonic  = grpEntity.getGroupMnemonic();

                     if (mnemonic == null)
                     {
                        cat.error("user " + soeLogin + " belongs to a group "
                                  + " whose mnemonic is null");
                        continue;
                     }
                
					 // In ARES mode only the listed groups are collected; otherwise every group of
					 // the login is.
					 if (isAresServer && profileGroups != null) {
						//Check group info of the user with respect to groups specified
						if (("," + profileGroups + ",").indexOf("," + mnemonic + ",") > -1) {
						   Object     val   = grpMap.get(mnemonic);
						   Vector     userV = null;
						   if( val == null)
						   {
						  //we need to create a new one
							  userV = new Vector();
							  grpMap.put(mnemonic, userV);
						   }
						   else
						   {
						  //we need to add to an existing vector
							  userV = (Vector)val;
						   }
						   userV.addElement(soeLogin);
						   cat.debug(soeLogin + "is member of ARES" + mnemonic);
						  }
					}
					else {
						// We are not in ARES mode , so 
						Object     val   = grpMap.get(mnemonic);
						Vector     userV = null;
						if( val == null)
						{
						   //we need to create a new one
						   userV = new Vector();
						   grpMap.put(mnemonic, userV);
						}
						else
						{
						   //we need to add to an existing vector
						   userV = (Vector)val;
						}
						userV.addElement(soeLogin);
						cat.debug(soeLogin + "is member of "+mnemonic);
					  }
                   }

               }//end of if (grp != null)
               else
               {
                  cat.warn("user " + soeLogin +
                           " does not belong to any group");

               }
         }

         
       }
      catch(GFICacheException exc)
      {
         cat.error("Got GFICacheException:\n" +
                   exc.toString() + "\n\n", exc);
      }
     catch(ProfileNotFoundException exc)
     {
         cat.error("Got ProfileNotFoundException:\n" +
                   exc.toString() + "\n\n", exc);
      }
      catch(Throwable thr)
      {
         cat.error("Got Throwable:\n" +
                   thr.toString() + "\n\n", thr);
      }

      // After a failure the map holds the groups built so far.
      return grpMap;
   }

}
