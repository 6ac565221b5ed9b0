package zallarex.security.ldap;

import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsvc.SecUser;
import zallarex.security.secsystem.SecSystemAuthorization;
import zallarex.security.secsystem.SecSystemCredential;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;
import zallarex.security.util.Config;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.controls.LDAPPasswordExpiredControl;
import netscape.ldap.controls.LDAPPasswordExpiringControl;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class LDAPSession implements SecSystemSession {
    final static Category cat = Category.getInstance( LDAPSession.class.getName() );
    private static int ldapHitCount;

    static {
	if (!cat.getRoot().getAllAppenders().hasMoreElements ()) {
            BasicConfigurator.configure();
	    cat.getRoot().setPriority(Priority.WARN);
        }
	ldapHitCount = 0;
    }
    public static final String LDAP_PROPERTIES_FILE_NAME 		= "ldap.properties";
    public static final String LDAP_HOST_PROP 			= "host";
    public static final String LDAP_PORT_PROP 			= "port";
    public static final String LDAP_ADMIN_DN_PROP 			= "admin_dn";
    public static final String LDAP_ADMIN_PWD_PROP 			= "admin_pwd";
    public static final String LDAP_USERS_DN_PROP 			= "users_dn";
    public static final String LDAP_RESOURCES_DN_PROP 			= "resources_dn";
    
    public static String HOST 					= "localhost";
    public static int PORT 						= 389;
    public static String ADMIN_DN					= "uid=admin,ou=users,dc=example,dc=com";
    public static String ADMIN_PWD 				= "secret";
    public static String USERS_DN					= "ou=users,dc=example,dc=com";
    public static String RESOURCES_DN 				= "ou=resources,dc=example,dc=com";
    static long CONNECT_INTERVAL 				= 1000 * 60 * 2;	// every two minutes

    public static final String RESOURCE_ID 			= "resourceid";
    public static final String ENTITLEMENT_ATTR 		= "entitlement";
    public static final String DYNAMIC_PWD_ATTR 		= "dynamicpwd";
    public static final String DYNAMIC_PWD_CRT_TIME_ATTR 	= "dynamicpwdCrtTime";
    public static final String DYNAMIC_PWD_EXP_TIME_ATTR 	= "dynamicpwdExpTime";
    public static final String PROFILE_MEMBERSHIP_RESOURCE 	= "prf_member";
    public static final String ADMIN_GROUP_PROFILE 		= "admingrp";
    static final int NO_PASSWORD_CONTROLS 			= 0;
    static final int PASSWORD_EXPIRED 				= -1;

    LDAPConnection ld 							= null;
    LDAPConnection adminLd 						= null;


    private static Config config 			= null;


    private static boolean isInitialized 			= false;

    private String mId 							= null;
    private String mUidDn 						= null;
    private LDAPPrincipal mPrincipal 				= null;
    private LDAPTicket mTicket 					= null;

    private static boolean init () {
	if (isInitialized)
	    return isInitialized;
	try {
	    if (config == null)
		config = new Config ();

	    String val = null;

	    val = config.getString( LDAP_HOST_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_HOST_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    HOST = val.trim();

	    val = config.getString( LDAP_PORT_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_PORT_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    PORT = Integer.parseInt (val.trim());


	    val = config.getString( LDAP_ADMIN_DN_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_ADMIN_DN_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    ADMIN_DN = val.trim();

	    val = config.getString( LDAP_ADMIN_PWD_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_ADMIN_PWD_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    ADMIN_PWD = val.trim();


	    val = config.getString( LDAP_USERS_DN_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_USERS_DN_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    USERS_DN = val.trim();


	    val = config.getString( LDAP_RESOURCES_DN_PROP  );
	    if (val == null) {
		cat.fatal ("Could not find property " + LDAP_RESOURCES_DN_PROP + "\n\t\t\tCAN NOT CONTINUE...");
		return false;
	    }
	    RESOURCES_DN = val.trim();
	    isInitialized = true;
	}
	catch (SecurityServiceException exc) {
	    cat.fatal ("Got exception while loading security properties file" +
		       "\n\t\t" + exc +
		       "\n\t\t\t" + "CAN NOT CONTINUE...");
	}
	return isInitialized;
    }


    static {
	init ();
    }


    public LDAPSession() {
	ld = new LDAPConnection ();
	adminLd = new LDAPConnection ();

	// initiate connection to LDAP
	this.connect ();

	// start the thread that keeps the connection persistent
        (new ConnectionKeeper(this)).start();

	// we need to let the thread do some work
	Thread.yield();
    }


    final void connect() {
	if (!LDAPSession.init())
	    return;
	
	synchronized (ld) {
	    if (!ld.isConnected ()) {
		// connect object for non-admin users
		try {
		    ld.connect (HOST, PORT);
		    cat.debug( "........ Connected to ldap" );
		}
		catch (LDAPException exc) {
		    cat.error ("LDAPSession.connect() for user connection got LDAPException:\n" + exc);
		}
	    }
	} 
	synchronized (adminLd) {
	    // connect and authenticate as admin for admin LDAPConnection
	    // to be used when committing/reading froM/TO LDAP
	    if ((!adminLd.isConnected ()) || !adminLd.isAuthenticated ()) {
		try {
		    adminLd.connect (HOST, PORT);
		    adminLd.authenticate( 3, ADMIN_DN, ADMIN_PWD);
		    cat.debug ("........ Connected to ldap & authenticated as Admin");
		}
		catch (LDAPException exc) {
		    cat.error ("LDAPSession.connect() for admin connection got LDAPException:\n" + exc);
		}
	    }
	}
    }




    public void login( String id, String password ) throws SecSystemException
	{
	cat.debug( "mSession.login:"+id );

	// error checking and build vars
	if( id == null ) throw new SecSystemException( SecSystemException.AuthenticationFailed );

	mId 	 = id;
	mUidDn 	 = this.getUidDn( id );

	// the realm identity signs on without a password (BasicRealmImpl.login)
	if ("OpenFXRealm".equals( id ) && password == null) {
	    mPrincipal = new LDAPPrincipal( id, mUidDn, new Vector() );
	    return;
	}
	
	if( password == null ) {
	    password = getNonInteractivePassword( id );
	    if( password == null ) throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}
	// an empty password would make the bind unauthenticated
	if( password.length() == 0 ) throw new SecSystemException( SecSystemException.AuthenticationFailed );

	try {
	    int seconds = 0;
	    // authenticate the user
	    synchronized( ld ) {
		ld.authenticate( 3, mUidDn, password );
		// Check for controls
		seconds = checkControls( ld );
	    }

	    switch( seconds ) {
	    case PASSWORD_EXPIRED:
		throw new SecSystemException( SecSystemException.ChangePassword );
	    case NO_PASSWORD_CONTROLS:
		cat.debug("No controls returned");
		break;
	    default:
		cat.debug("Password expires in " + seconds + " seconds");
	    }

	    cat.debug("LDAPHIT| login(" + id + ")" + " Count: " + (++ldapHitCount));
	    UserInfo userInfo = this.getUserInfo( id, true );
	    if( userInfo == null ) throw new SecSystemException( SecSystemException.AuthenticationFailed );

	    // in the dynamic password attribute there is a ticket in serialized
	    // form. Let's deserialize it and check ticket validity.
	    LDAPTicket ticket = null;
	    try {
		ticket = new LDAPTicket( userInfo.dynamicPwd );
	    }
	    catch( SecSystemException exc ) {
		// Ignore it. Fall through and create a new ticket
	    }

	    // if ticket is invalid create a new one and update LDAP with it
	    if( (ticket != null) && !ticket.hasExpired() )
		mTicket = ticket;
	    else {
		// then it must be expired
		mTicket = LDAPTicket.create( mUidDn, "IP", userInfo.dynamicPwdExpTime  );
		this.updateUserInfo( mTicket );
	    }

           // create a principal out of the info found in the directory server
           mPrincipal = new LDAPPrincipal( id, mUidDn, userInfo.groupsV );
	}
	catch( SecSystemException exc ) {
	    cat.info("LDAPSession.login() got SecSystemException:\n" + exc.toString());
	    throw exc;
	}
	catch( LDAPException exc ) {
	    if( exc.getLDAPResultCode() == LDAPException.INVALID_CREDENTIALS ) {
		cat.warn("LDAPSession.login() got LDAPException:\n" +
			 exc.toString() + ":" + exc.getLDAPErrorMessage() );
		throw new SecSystemException( SecSystemException.AuthenticationFailed );
	    }
	    else if( exc.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT ) {
		cat.warn("LDAPSession.login() got LDAPException:\n" +
			 exc.toString() + ":" + exc.getLDAPErrorMessage() );
		throw new SecSystemException( SecSystemException.NotFound );
	    }
	    else {
		cat.error("LDAPSession.login() got LDAPException:\n" +
			  exc.toString() + ":" + exc.getLDAPErrorMessage(), exc );
		throw new SecSystemException( exc.getLDAPErrorMessage() );
	    }
	}
    }

    private String getUidDn( String uid ) {
	return( "uid=" + uid + "," + USERS_DN );
    }

    public void login( String id, SecSystemCredential ticket ) throws SecSystemException {
	if( id == null || ticket == null ) {
	    cat.info( "id or ticket null" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	mId 	= id;
	mUidDn 	= this.getUidDn( id );
	
	cat.debug( "Id:"+id+", ticket:"+ticket );
	
	mTicket = null;
	
	if( ticket.hasExpired() ) {
	    cat.info( "Ticket has expired" );
	    throw new SecSystemException( SecSystemException.RefreshTicket );
	}
	
	if( !ticket.isValid() ) {
	    cat.info( "Ticket is not valid" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}
	
	// now is the time to validate the provided ticket
	UserInfo userInfo = this.validateTicket( mId, (LDAPTicket)ticket );
	mTicket = (LDAPTicket)ticket;

	// create a principal out of the info found in the directory server
	mPrincipal = new LDAPPrincipal( mId, mUidDn, userInfo.groupsV );
    }




    public void authenticate(String id, SecSystemCredential ticket) throws SecSystemException {
	if( !this.isLoggedIn() ) {
	    cat.info( "LDAPSession.authenticate(): Not logged on" );
	    throw new SecSystemException( SecSystemException.NotLoggedOn );
	}

	if( !this.hasAdminPrivilages() ) {
	    cat.info( "LDAPSession.authenticate(): Not an Admin" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	if( id == null || ticket == null ) {
	    cat.info( "id or ticket null" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	cat.debug( "Id:"+id+", ticket:"+ticket );

	if( ticket.hasExpired() ) {
	    cat.info( "Ticket has expired" );
	    throw new SecSystemException( SecSystemException.RefreshTicket );
	}

	if( !ticket.isValid() ) {
	    cat.info( "Ticket is not valid" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	// now is the time to validate the provided ticket
	UserInfo userInfo = this.validateTicket( id, (LDAPTicket)ticket );
    
	// create a principal out of the info found in the directory server
	LDAPPrincipal principal = new LDAPPrincipal( id, this.getUidDn(id), userInfo.groupsV );
   
    }
    
    public SecSystemCredential authenticateWithPassword(String id, String password) throws SecSystemException {
	if( !this.isLoggedIn() ) {
	    cat.info( "LDAPSession.authenticate(): Not logged on" );
	    throw new SecSystemException( SecSystemException.NotLoggedOn );
	}

	if( !this.hasAdminPrivilages() ) {
	    cat.info( "LDAPSession.authenticate(): Not an Admin" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	if( id == null ) {
	    cat.info( "id null" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	// a null or empty password would make the bind unauthenticated
	if( password == null || password.length() == 0 ) throw new SecSystemException( SecSystemException.AuthenticationFailed );

	String uidDn 	 = this.getUidDn( id );
	try {
	    int seconds = 0;
	    LDAPConnection userLd = new LDAPConnection ();
	    // authenticate the user
	    userLd.connect( HOST, PORT );
	    try {
		userLd.authenticate( 3, uidDn, password );
		// Check for controls
		seconds = checkControls( userLd );
	    }
	    finally {
		userLd.disconnect();
	    }
	    
	    
	    switch( seconds ) {
	    case PASSWORD_EXPIRED:
		throw new SecSystemException( SecSystemException.ChangePassword );
	    case NO_PASSWORD_CONTROLS:
		cat.debug("No controls returned");
		break;
	    default:
		cat.debug("Password expires in " + seconds + " seconds");
	    }
	    
	    cat.debug("LDAPHIT| authenticateWithPassword(" + id + ")" + " Count: " + (++ldapHitCount));
	    UserInfo userInfo = this.getUserInfo( id, false );
	    if( userInfo == null ) throw new SecSystemException( SecSystemException.AuthenticationFailed );
	    
	    // in the dynamic password attribute there is a ticket in serialized
	    // form. Let's deserialize it and check ticket validity.
	    LDAPTicket ticket = null;
	    try {
		ticket = new LDAPTicket( userInfo.dynamicPwd );
	    }
	    catch( SecSystemException exc ) {
		// Ignore it. Fall through and create a new ticket
	    }
	    
	    // if ticket is invalid create a new one and update LDAP with it
	    if( (ticket == null) || ticket.hasExpired() ) {
		// then it must be expired
		ticket = LDAPTicket.create( uidDn, "IP", userInfo.dynamicPwdExpTime  );
		this.updateUserInfo( ticket );
	    }
	    
           
	    return ticket;
	}
	catch( SecSystemException exc ) {
	    cat.info("LDAPSession.authenticateWithPassword() got SecSystemException:\n" + exc.toString());
	    throw exc;
	}
	catch( LDAPException exc ) {
	    if( exc.getLDAPResultCode() == LDAPException.INVALID_CREDENTIALS ) {
		cat.warn("LDAPSession.authenticateWithPassword() got LDAPException:\n" +
			 exc.toString() + ":" + exc.getLDAPErrorMessage() );
		throw new SecSystemException( SecSystemException.AuthenticationFailed );
	    }
	    else if( exc.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT ) {
		cat.warn("LDAPSession.authenticateWithPassword() got LDAPException:\n" +
			 exc.toString() + ":" + exc.getLDAPErrorMessage() );
		throw new SecSystemException( SecSystemException.NotFound );
	    }
	    else {
		cat.error("LDAPSession.authenticateWithPassword() got LDAPException:\n" +
			  exc.toString() + ":" + exc.getLDAPErrorMessage(), exc );
		throw new SecSystemException( exc.getLDAPErrorMessage() );
	    }
	}
    }






    public boolean isLoggedIn() {
	return( "OpenFXRealm".equals( mId ) || (mTicket != null) );
    }


    public boolean hasAdminPrivilages() {
	return( "OpenFXRealm".equals( mId ) );
    }


    public void logout() {
	mTicket = null;
    }


    public SecSystemCredential getTicket() {
	return mTicket;
    }



    public SecSystemPrincipal getPrincipal( String id ) throws SecSystemException {
	if( !this.isLoggedIn() ) throw new SecSystemException( SecSystemException.NotLoggedOn );

	// if we have a prinipal cached locally return it if it matches what the user wants
	if( mPrincipal == null ) {
	    cat.info( "Principal for "+id+" not found" );
	    throw new SecSystemException( SecSystemException.NotFound );
	}

	if( mPrincipal.getId().equals( id ) ) return mPrincipal;
     
	// user is trying to get a principal not yet in the cache (mPrincipal)
	// let's go shopping for this one
	cat.debug("LDAPHIT| getPrincipal("+id+")"+" Count: " + (++ldapHitCount));
	UserInfo userInfo = this.getUserInfo( id, true );
	if( userInfo == null ) throw new SecSystemException( SecSystemException.NotFound );

	return new LDAPPrincipal( id, this.getUidDn( id ), userInfo.groupsV );
    }

    
    public SecSystemAuthorization getAuthorization(String name) throws SecSystemException {
	cat.debug( "Name in mSession.getAuthorization =" + name );

	if( !this.isLoggedIn() ) {
	    cat.info( "Not logged in" );
	    throw new SecSystemException( SecSystemException.NotLoggedOn );
	}
	return( new LDAPAuthorization( name, this ) );
    }



    Vector getPrivileges( Principal principal, String resourceName ) throws SecSystemException
	{

	if( !( principal instanceof SecUser ) ) {
	    cat.info( principal.getName()+" not an instance of SecUser" );
	}

		
	String uid = principal.getName();

	if( !isLoggedIn() ) {
	    cat.info( "Not logged in" );
	    throw new SecSystemException( SecSystemException.NotLoggedOn );
	}
	Vector retV = new Vector();
	Vector v = getPrivilegesHelper( uid, resourceName );
	if( (v != null) && (v.size() > 0) )
	    retV.addAll( v );

	
	Hashtable profile = null;
	try {
	    profile = (( SecUser )principal).getProfile();
	}
	catch( SecurityServiceException exc ) {
	    cat.info("getProfile() failed. " + exc);
	}

	if( profile != null ) {
	    Vector grps = (Vector)profile.get( PROFILE_MEMBERSHIP_RESOURCE );

	    for( int i=0; i<grps.size(); i++ ) {
		v = getPrivilegesHelper( (String)grps.elementAt( i ), resourceName );
		if( (v != null) && (v.size() > 0) )
		    retV.addAll( v );
	    }
	}

	if (( retV!= null) && (retV.size()==0) ) {
	    retV = null;
	}
	return retV;
    }
    
    

    private Vector getPrivilegesHelper( String uid, String resourceName) {

	String uidDn = this.getUidDn( uid );

	LDAPEntry findEntry = null;
		
	cat.debug("LDAPHIT| getPrivilegesHelper(" + uid + ", " + resourceName + ")" +
		  " Count: " + (++ldapHitCount));
	try {
	    /*
	      Going to synch this feature as we assumed that a lock on the connection is required.
	      The connection doesn't get bound to any other thread, but someone can call read in one
	      thread while reading in another.
	    */
	    
	    synchronized( adminLd ) {
		findEntry =	adminLd.read( uidDn );		
	    }
	}
	catch( LDAPException exc ) {
	    cat.error("LDAPSession.getPrivilegesHelper() got LDAPException:\n" +
		      exc.getLDAPErrorMessage(), exc );
	    return null;
	}

	if( findEntry == null ) return null;

	LDAPAttributeSet findAttrs = findEntry.getAttributeSet(); 
 
	Enumeration enumVals = null;

	// Getting entitlement attribute values
	LDAPAttribute attr = findAttrs.getAttribute( ENTITLEMENT_ATTR );

	if( attr == null ) return null;

	Vector v = new Vector();

	enumVals =  attr.getStringValues();

	// remove extra white spaces from the resource name
	resourceName = resourceName.trim();

	while( enumVals.hasMoreElements() ) {
	    // this String has the form <resource>=<priv>
	    String entitlement = ( ( String )enumVals.nextElement() ).trim();
	    
	    if( entitlement == null ) continue;

	    entitlement = entitlement.trim();
	    if( entitlement.length() < 1 ) continue;


	    int index =  entitlement.indexOf('=');
	    if( index < 0 ) continue;
	    String entitlementResource = entitlement.substring(0,index).trim();
	    String privilege = entitlement.substring( index+1 ).trim();
	    // match the resource being searched with the one in the entitlement. We want to match the first few
	    // characters. If the entry, for example, is : "mail=*" and the resource being searched is "mail.foo.bar"
	    // we want to return "*" as the privilege.

	    if( resourceName.startsWith( entitlementResource ) ) {
		v.addElement( privilege );
		cat.debug(">>> Found: "+uid+":"+resourceName+":"+privilege );
	    }
	}
	return v;
    }


    class UserInfo {
	String dynamicPwd;
	long dynamicPwdExpTime;
	Vector groupsV;
	UserInfo() {
	    this.dynamicPwdExpTime = 1000 * 60 * 60; // 1 hour is default expiration period in millisec
	    this.groupsV = new Vector();
	}
    }


    private UserInfo getUserInfo( String uid, boolean obtainGroupInfo ) throws SecSystemException {
 
	String uidDn = this.getUidDn( uid );
	LDAPEntry findEntry = null;

	try {
	    /*
	      Going to synch this feature as we assumed that a lock on the connection is required.
	      The connection doesn't get bound to any other thread, but someone can call read in one
	      thread while reading in another.
	    */
	    synchronized( adminLd ) {
		findEntry =	adminLd.read( uidDn );
	    }
	    
	}
	catch( LDAPException exc ) {
	    if( exc.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT ) {
		cat.warn("LDAPSession.getUserInfo() got LDAPException:\n" +
			 exc.toString() + ":" + exc.getLDAPErrorMessage() );
		throw new SecSystemException( SecSystemException.NotFound );
	    }
	    else {
		cat.error("LDAPSession.getUserInfo() got LDAPException:\n" +
			     exc.toString() + ":" + exc.getLDAPErrorMessage(), exc );
		throw new SecSystemException( exc.getLDAPErrorMessage() );
	    }
	}

	if( findEntry == null ) return null;

	UserInfo userInfo = new UserInfo();

	LDAPAttributeSet findAttrs = findEntry.getAttributeSet(); 
	 
	Enumeration enumVals = null;

	LDAPAttribute attr = findAttrs.getAttribute( DYNAMIC_PWD_ATTR  );
	
	if( attr != null ) {
	    enumVals = attr.getStringValues();
	    if( enumVals.hasMoreElements() ) {
		userInfo.dynamicPwd =  (String)enumVals.nextElement();
	    }
	}

	
	attr = findAttrs.getAttribute( DYNAMIC_PWD_EXP_TIME_ATTR  );
	if( attr != null ) {
	    enumVals = attr.getStringValues();
	    if( enumVals.hasMoreElements() ) {
		String str =  (String)enumVals.nextElement();
		try {
		    userInfo.dynamicPwdExpTime = Long.parseLong( str );
		}
		catch( NumberFormatException exc ) {
		    // leave the expTime in userInfo untouched
		}
	    }
	}
	

	if( obtainGroupInfo )
	    this.getGroups( uid, userInfo.groupsV );

	return userInfo;
    }

 

    private void getGroups( String uid, Vector v ) throws SecSystemException {
	Vector v2 = this.getPrivilegesHelper( uid, PROFILE_MEMBERSHIP_RESOURCE );

	if( (v2 != null) && (v2.size() > 0) ) {
	    v.addAll( v2 );

	    for( int i=0; i<v2.size(); i++ )
		this.getGroups( (String)v2.elementAt( i ), v );
	}
    }


    private void updateUserInfo( LDAPTicket ticket ) throws LDAPException {
	LDAPModificationSet mods = new LDAPModificationSet();

	LDAPAttribute dynamicPwdAttr = new LDAPAttribute( DYNAMIC_PWD_ATTR, ticket.toString() );
	cat.debug("Setting DYNAMIC_PWD_ATTR in LDAP to:\n" + ticket.toString());

	mods.add( LDAPModification.REPLACE, dynamicPwdAttr );
    
	// to be safe we will synch this operation as well.
	synchronized( adminLd ) {
	    adminLd.modify( ticket.getUidDn(), mods );
	}
    }



    private String getNonInteractivePassword( String id ) {
	// default password used when no password is supplied
	return( id + "pass" );
    }


    private UserInfo validateTicket( String uid, LDAPTicket ticket ) throws SecSystemException {
	// now is the time to validate the provided ticket
	cat.debug( "uid:"+uid+"Ticket user id:"+(ticket.getUserId() == null ? "null" : ticket.getUserId() ) ) ;
       
	if( !uid.equals( ticket.getUserId() ) ) {
	    cat.warn( "user ids:" + uid + " and " + ticket.getUserId() + " do not match" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	String dn = ticket.getUidDn();
	cat.debug("LDAPHIT| validateTicket(" + uid + ")" + " Count: " + (++ldapHitCount));
	UserInfo userInfo = this.getUserInfo( ticket.getUserId(), false );
	if( userInfo == null ) {
	    cat.warn( "Could not find a user in LDAP using the credentials" );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}

	if( userInfo.dynamicPwd == null || !userInfo.dynamicPwd.equals( ticket.toString() ) ) {
	    cat.warn( "user provided dynamicPwd and the one stored on LDAP don't match" );
	    cat.warn( "user provided ticket:\n" + ticket.toString() );
	    cat.warn( "dynamicPwd stored on LDAP:\n" + userInfo.dynamicPwd );
	    throw new SecSystemException( SecSystemException.AuthenticationFailed );
	}
	return userInfo;
    }


    private static int checkControls( LDAPConnection ld ) {
	// Make sure that only one thread can access the LDAPConnection at one time.
	synchronized( ld ) {
	    LDAPControl[] controls = ld.getResponseControls();
	    
	    // return status 0 means that there is no need to warn the user
	    // about password expiration
	    int status = NO_PASSWORD_CONTROLS;
	    
	    if( (controls == null) || (controls.length < 1) )
		return( NO_PASSWORD_CONTROLS );

	    // At this point one of the following scenarios is possible:
	    //   Password has expired.
	    //   Password will expire soon.


	    String msg = LDAPPasswordExpiredControl.parseResponse( controls );
    
	    if( msg != null ) 
		return PASSWORD_EXPIRED;

	    msg = LDAPPasswordExpiringControl.parseResponse( controls );
	    if( msg != null ) {
		// msg should now hold the number of seconds until password expiration
		try {
		    return Integer.parseInt( msg );
		}
		catch( NumberFormatException exc ) {
		    cat.warn("Unexpected message <" + msg + "> in password expiring control");
		    return NO_PASSWORD_CONTROLS;
		}
	    }
	    return NO_PASSWORD_CONTROLS;
	}
    }
}
